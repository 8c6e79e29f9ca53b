package uz.clubtime.data.local

/**
 * Агрегат среза: количество, цена единицы, сумма и себестоимость.
 */
public data class SliceAgg(
    val qty: Int,
    val unit: Long, val amount: Long, val cost: Long,
)
