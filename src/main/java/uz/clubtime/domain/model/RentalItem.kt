package uz.clubtime.domain.model

/** Ijara jihozlari katalogidagi element. */
data class RentalItem(
    val id: String,
    val name: String,
    val kind: RentalKind = RentalKind.OTHER,
    val rateHourly: Long = 0L,
    val quantity: Int = 1,
    val isActive: Boolean = true,
)
