package uz.clubtime.data.local

/** One rental line: what it was, how many, and the time and cost it accounts for. */
data class RentalUse(
    val name: String,
    val qty: Int,
    /** Elapsed seconds for this line. */
    val seconds: Long,
    /** Cost for this line. */
    val amount: Long,
)
