package uz.clubtime.data.local

/** To'lovlarni usulga bo'lish: naqd / karta / o'tkazma. */
data class PaySplit(val cash: Long, val card: Long, val transfer: Long)
