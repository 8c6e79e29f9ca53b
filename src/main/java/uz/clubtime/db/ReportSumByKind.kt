package uz.clubtime.db

// ---------- Aggregated reports ----------

data class ReportSumByKind(val kind: String, val amount: Long?, val qty: Long?, val cost: Long?, val cnt: Long)
