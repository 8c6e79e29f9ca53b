package uz.clubtime.data.sync

import uz.clubtime.db.RejectedOp

// Rad etilgan operatsiyalar createdAt bo'yicha eski→yangi tartibda
class RetryAllRejectedComparator : Comparator<RejectedOp> {
    /**
     * Null createdAt sorts before any non-null value, because compareValues treats null as
     * smallest.
     */
    override fun compare(a: RejectedOp, b: RejectedOp) = compareValues(a.createdAt, b.createdAt)
}
