package uz.clubtime.data.reservations

import kotlinx.datetime.Instant
import uz.clubtime.data.remote.dto.ReservationDto
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.ReservationStatus

/**
 * A blank phone becomes null, and a createdAt of zero or less falls back to startsAt.
 */
fun ReservationDto.toDomain(): Reservation = Reservation(
    id = id,
    stationId = stationId,
    customerName = customerName,
    phone = phone?.takeIf { it.isNotBlank() },
    note = note,
    startsAt = Instant.fromEpochSeconds(startsAt),
    durationMin = durationMin,
    status = ReservationStatus.fromWire(status),
    sessionId = sessionId,
    createdAt = Instant.fromEpochSeconds(if (createdAt > 0) createdAt else startsAt),
)
