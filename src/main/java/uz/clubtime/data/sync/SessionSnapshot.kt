/*
 * Converts a station's running session to and from the snapshot DTO exchanged with the remote
 * side. toSnapshot flattens the session into a SessionStateDto, encodes it as a JSON object with
 * snapshotJson, and places it beside totals taken from the Bill. toSession decodes that object
 * with the same snapshotJson and rebuilds the Session. Instants travel as whole epoch seconds, so
 * any sub-second part is lost on a round trip.
 */
package uz.clubtime.data.sync

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import uz.clubtime.data.remote.dto.SessionSnapshotDto
import uz.clubtime.data.remote.dto.SessionStateDto
import uz.clubtime.domain.model.Cap
import uz.clubtime.domain.model.CapType
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.Session
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.usecase.Bill

/** Encoding of the snapshot's `state` blob: ignores unknown keys and always writes default values. */
internal val snapshotJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** Packs the running session of a [Station] into a snapshot, or null when no session is running. */
internal fun Station.toSnapshot(bill: Bill): SessionSnapshotDto? {
    // A station without a session yields no snapshot.
    val s = session ?: return null
    // When there is no cap, capLead is still written as 5 while capType and capAmount are null.
    val state = SessionStateDto(
        startedAt = s.startedAt.epochSeconds, plan = s.plan.name, state = this.state.name,
        pausedSeconds = s.pausedSeconds, pausedAt = s.pausedAt?.epochSeconds,
        discount = s.discount, carriedCharge = s.carriedCharge,
        rateChangedAt = s.rateChangedAt?.epochSeconds, pausedSecondsAtChange = s.pausedSecondsAtChange,
        uid = s.uid, barTab = s.barTab,
        capType = s.cap?.type?.name, capAmount = s.cap?.amount,
        capUntilClock = s.cap?.untilClock?.toString(), capLead = s.cap?.leadMinutes ?: 5,
        timeEdited = s.timeEdited, rentals = s.rentals, laps = s.laps, segments = s.segments, pauses = s.pauses,
    )
    // A blank uid falls back to station id plus start seconds, e.g. station "pc3" started at
    // 1700000000 gives "pc3_1700000000". Charges come from the bill, not the session, and
    // otherCharge is bar total plus rental total.
    return SessionSnapshotDto(
        sessionId = s.uid.ifBlank { "${id}_${s.startedAt.epochSeconds}" },
        startedAt = s.startedAt.epochSeconds,
        plan = s.plan.name,
        timeCharge = bill.timeCharge,
        otherCharge = bill.barTotal + bill.rentalTotal,
        discount = bill.effectiveDiscount,
        total = bill.total,
        pausedSeconds = s.pausedSeconds.toInt(),
        state = snapshotJson.encodeToJsonElement(SessionStateDto.serializer(), state) as JsonObject,
    )
}

/** Decodes a [SessionSnapshotDto] back into a domain [Session] and its state, or null if the blob
 *  is malformed. Unknown plan or state names fall back to [PlanType.HOURLY] and [SessionState.RUNNING]. */
internal fun SessionSnapshotDto.toSession(stationId: String): Pair<Session, SessionState>? {
    // Any decode failure rejects the whole snapshot rather than restoring a partial session.
    val st = runCatching { snapshotJson.decodeFromJsonElement(SessionStateDto.serializer(), state) }.getOrNull() ?: return null
    val cap = st.capType?.let {
        // An unknown cap type or an unparsable clock string drops only the cap, and the session is
        // still restored.
        runCatching {
            Cap(
                type = CapType.valueOf(it),
                amount = st.capAmount,
                untilClock = st.capUntilClock?.let(LocalTime::parse),
                leadMinutes = st.capLead,
            )
        }.getOrNull()
    }
    // The station id comes from the caller, not from the blob.
    val session = Session(
        stationId = stationId,
        startedAt = Instant.fromEpochSeconds(st.startedAt),
        plan = runCatching { PlanType.valueOf(st.plan) }.getOrDefault(PlanType.HOURLY),
        cap = cap,
        barTab = st.barTab,
        pausedSeconds = st.pausedSeconds,
        pausedAt = st.pausedAt?.let(Instant::fromEpochSeconds),
        discount = st.discount,
        carriedCharge = st.carriedCharge,
        rateChangedAt = st.rateChangedAt?.let(Instant::fromEpochSeconds),
        pausedSecondsAtChange = st.pausedSecondsAtChange,
        timeEdited = st.timeEdited,
        uid = st.uid,
        rentals = st.rentals, laps = st.laps, segments = st.segments, pauses = st.pauses,
    )
    // An unrecognised state name resumes the session as RUNNING.
    return session to (runCatching { SessionState.valueOf(st.state) }.getOrDefault(SessionState.RUNNING))
}
