package uz.clubtime.domain.model

import kotlinx.datetime.Instant

/** Doimiy mijoz (qarzni yozish uchun) */
data class Debtor(
    val id: String,
    val name: String,
    val phone: String = "",
    val note: String = "",
    val createdAt: Instant,
    val createdBy: String = "",
)
