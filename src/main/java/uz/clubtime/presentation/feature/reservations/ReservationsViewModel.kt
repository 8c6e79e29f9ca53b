package uz.clubtime.presentation.feature.reservations

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import uz.clubtime.domain.model.ReservationDraft

/** Maps the editor to the domain draft; a blank phone becomes null. */
fun ReservationEditor.toDraft(tz: TimeZone, clientUid: String? = null): ReservationDraft =
    ReservationDraft(
        stationId = stationId,
        clientName = name.trim(),
        clientPhone = phone.trim().ifBlank { null },
        note = note.trim(),
        startTimeUtc = LocalDateTime(date, time).toInstant(tz),
        durationMin = durationMin,
        clientUid = clientUid,
    )
