package uz.clubtime.data.local

/** Mahsulot bo'yicha yig'indi. */
data class ProductAgg(val refId: String, val name: String?, val qty: Int, val amount: Long, val cost: Long)
