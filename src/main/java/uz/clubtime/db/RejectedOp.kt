package uz.clubtime.db

/**
 * Muvaffaqiyatsiz navbatdagi op.
 */
data class RejectedOp(
    val id: Long,
    val type: String,
    val payload: String,
    val createdAt: Long,
    val rejectedAt: Long,
    val reason: String,
    val httpCode: Long?,
    val uid: String,
)
