package uz.clubtime.db

// Партии остатков.
data class StockBatchEntity(
    val id: String,
    val productId: String,
    val qty: Long,
    val costPrice: Long,
    val sellPrice: Long,
    val ts: Long,
)
