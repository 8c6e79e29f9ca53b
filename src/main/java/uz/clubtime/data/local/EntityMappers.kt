/*
 * Maps stored station, product and bar-category rows to domain models, and maps a Station back to
 * the flat StationEntityArgs used for writing. Enum columns hold constant names, timestamps hold
 * epoch seconds, flags hold 0 or 1, and list fields hold JSON text, all handled through the shared
 * dbJson. Reading is lenient: unknown enum names fall back to defaults and unparsable JSON becomes
 * an empty list. Writing always re-encodes every field, so a load followed by a save replaces
 * damaged values with those defaults.
 */
package uz.clubtime.data.local

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.builtins.ListSerializer
import uz.clubtime.db.BarCategoryEntity
import uz.clubtime.db.ProductEntity
import uz.clubtime.db.StationEntity
import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.BarLine
import uz.clubtime.domain.model.Cap
import uz.clubtime.domain.model.CapType
import uz.clubtime.domain.model.Checkpoint
import uz.clubtime.domain.model.PauseSpan
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.RentalLine
import uz.clubtime.domain.model.Session
import uz.clubtime.domain.model.SessionSegment
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.TariffRule

// JSON-колонки станции и сессии (бар, аренда, круги, сегменты, паузы, тарифы).
// Битый JSON не должен ронять чтение строки: при ошибке разбора берём пустой список.
val dbJson = Json { ignoreUnknownKeys = true }

/**
 * Returns null when the name is null or does not exactly match a constant of T, because
 * enumValueOf throws on an unknown name and runCatching absorbs that. The match is case-sensitive.
 */
inline fun <reified T : Enum<T>> enumOrNull(name: String?): T? =
    name?.let { n -> runCatching { enumValueOf<T>(n) }.getOrNull() }

// ─── БД → Domain ───────────────────────────────────────────────────────────

fun StationEntity.toDomain(): Station {
    // A null or unrecognised state becomes FREE. That FREE value then blocks the session below, so
    // a row with an unknown state reads as a free station even if startedAt is set.
    val st = enumOrNull<SessionState>(state) ?: SessionState.FREE
    // Сессия есть только при заданном времени старта и не свободном состоянии.
    val runnerSession: Session? = startedAt
        ?.takeIf { st != SessionState.FREE }
        ?.let { ts ->
            val cap = enumOrNull<CapType>(capType)
            // A Cap is built only for a known cap type other than NONE. An unparsable untilClock
            // becomes null instead of failing the row. Each JSON list falls back to empty on its
            // own, so one bad column does not clear the others.
            Session(
                stationId = id,
                uid = sessionUid,
                startedAt = Instant.fromEpochSeconds(ts),
                plan = enumOrNull<PlanType>(plan) ?: PlanType.HOURLY,
                cap = if (cap == null || cap == CapType.NONE) null
                      else Cap(
                          type = cap,
                          amount = capAmount,
                          untilClock = capUntilClock?.let { runCatching { LocalTime.parse(it) }.getOrNull() },
                          leadMinutes = capLead.toInt(),
                      ),
                barTab = runCatching { dbJson.decodeFromString(ListSerializer(BarLine.serializer()), barTabJson) }
                    .getOrDefault(emptyList()),
                pausedSeconds = pausedSeconds,
                pausedAt = pausedAt?.let { Instant.fromEpochSeconds(it) },
                discount = discount,
                carriedCharge = carriedCharge,
                rateChangedAt = rateChangedAt?.let { Instant.fromEpochSeconds(it) },
                pausedSecondsAtChange = pausedAtChange,
                timeEdited = timeEdited != 0L,
                rentals = runCatching { dbJson.decodeFromString(ListSerializer(RentalLine.serializer()), rentalsJson) }
                    .getOrDefault(emptyList()),
                laps = runCatching { dbJson.decodeFromString(ListSerializer(Checkpoint.serializer()), lapsJson) }
                    .getOrDefault(emptyList()),
                segments = runCatching { dbJson.decodeFromString(ListSerializer(SessionSegment.serializer()), segmentsJson) }
                    .getOrDefault(emptyList()),
                pauses = runCatching { dbJson.decodeFromString(ListSerializer(PauseSpan.serializer()), pausesJson) }
                    .getOrDefault(emptyList()),
            )
        }
    val session = runnerSession
    // Keeps state and session consistent: whenever no session was built, the state is forced to
    // FREE. For example, a row with state set but startedAt null reads as FREE with no session.
    val stRaw = if (session == null) SessionState.FREE else st
    // Tariffs belong to the station rather than the session, so they are decoded even when the
    // station is free.
    return Station(
        id = id,
        name = name,
        // При неизвестном имени типа падаем на дефолт BILLIARD.
        type = enumOrNull<StationType>(type) ?: StationType.BILLIARD,
        rateHourly = rateHourly,
        rateVip = rateVip,
        state = stRaw,
        session = session,
        category = category,
        categoryId = categoryId,
        tuyaDeviceId = tuyaDeviceId,
        tariffs = runCatching { dbJson.decodeFromString(ListSerializer(TariffRule.serializer()), tariffsJson) }
            .getOrDefault(emptyList()),
    )
}

// ─── Domain → DB ───────────────────────────────────────────────────────────

fun Station.toEntityArgs(): StationEntityArgs {
    val s = session
    val typeName = type.name
    val stateName = state.name
    val planName = s?.plan?.name
    val startedSec = s?.startedAt?.epochSeconds
    val paused = s?.pausedSeconds ?: 0L
    val pausedAtSec = s?.pausedAt?.epochSeconds
    val capTypeName = s?.cap?.type?.name
    val capAmount = s?.cap?.amount
    val capUntil = s?.cap?.untilClock?.toString()
    // With no cap, lead minutes default to 5. On read this value has no effect, because a null cap
    // type yields no Cap.
    val capLeadLong = (s?.cap?.leadMinutes ?: 5).toLong()
    val barTabJsonStr = dbJson.encodeToString(ListSerializer(BarLine.serializer()), s?.barTab ?: emptyList())
    val discountLong = s?.discount ?: 0L
    val carriedLong = s?.carriedCharge ?: 0L
    val rateChangedAtSec = s?.rateChangedAt?.epochSeconds
    val pausedAtChangeLong = s?.pausedSecondsAtChange ?: 0L
    val timeEdited = if (s?.timeEdited == true) 1L else 0L
    val sessionUid = s?.uid ?: ""
    val rentalsJsonStr = dbJson.encodeToString(ListSerializer(RentalLine.serializer()), s?.rentals ?: emptyList())
    val lapsJsonStr = dbJson.encodeToString(ListSerializer(Checkpoint.serializer()), s?.laps ?: emptyList())
    val segmentsJsonStr = dbJson.encodeToString(ListSerializer(SessionSegment.serializer()), s?.segments ?: emptyList())
    val catId = category
    val catIdLong = categoryId
    val tuyaIdStr = tuyaDeviceId
    // Tariffs are encoded from the station itself, never from the session, so they survive while
    // the station is free.
    val tariffsJsonStr = dbJson.encodeToString(ListSerializer(TariffRule.serializer()), tariffs)
    val pausesJsonStr = dbJson.encodeToString(ListSerializer(PauseSpan.serializer()), s?.pauses ?: emptyList())
    return StationEntityArgs(
        id = id,
        name = name,
        type = typeName,
        rateHourly = rateHourly,
        rateVip = rateVip,
        state = stateName,
        plan = planName,
        startedAt = startedSec,
        pausedSeconds = paused,
        pausedAt = pausedAtSec,
        capType = capTypeName,
        capAmount = capAmount,
        capUntilClock = capUntil,
        capLead = capLeadLong,
        barTabJson = barTabJsonStr,
        discount = discountLong,
        carriedCharge = carriedLong,
        rateChangedAt = rateChangedAtSec,
        pausedAtChange = pausedAtChangeLong,
        category = catId,
        categoryId = catIdLong,
        tuyaDeviceId = tuyaIdStr,
        timeEdited = timeEdited,
        sessionUid = sessionUid,
        rentalsJson = rentalsJsonStr,
        lapsJson = lapsJsonStr,
        segmentsJson = segmentsJsonStr,
        tariffsJson = tariffsJsonStr,
        pausesJson = pausesJsonStr,
    )
}

/**
 * The category column feeds categoryId. toInt wraps silently if a stored stock value is outside
 * the Int range.
 */
fun ProductEntity.toDomain(): Product = Product(
    id = id,
    name = name,
    categoryId = category,
    sellPrice = sellPrice,
    costPrice = costPrice,
    unit = unit,
    unitValue = unitValue,
    stock = stock.toInt(),
)

/**
 * toInt narrows sort the same way and wraps values outside the Int range.
 */
fun BarCategoryEntity.toDomain(): BarCategory = BarCategory(
    id = id,
    name = name,
    icon = icon,
    sort = sort.toInt(),
)
