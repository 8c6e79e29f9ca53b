package uz.clubtime.domain.model

/** "Kam qoldi" ko'rsatkichi uchun chegara (dona). */
const val LOW_STOCK_THRESHOLD = 5

/** Mahsulot. Narxlar butun so'm. */
data class Product(
    val id: String,
    val name: String,
    val categoryId: String,
    val sellPrice: Long,
    val costPrice: Long,
    val unit: String,        // "dona" | "stakan" | ...
    val unitValue: Double,   // 1, 1.5 (stakan hajmi)
    val stock: Int,          // dona/stakan
)

/**
 * Inclusive bound: with threshold 5, stock of 5 counts as low, 6 does not; zero or negative stock
 * is also low.
 */
val Product.isLowStock: Boolean get() = stock <= LOW_STOCK_THRESHOLD
