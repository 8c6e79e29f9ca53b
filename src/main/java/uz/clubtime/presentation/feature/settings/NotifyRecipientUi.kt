package uz.clubtime.presentation.feature.settings

/** Telegram qabul qiluvchining UI ko'rinishi. */
data class NotifyRecipientUi(
    val id: String,
    val name: String,
    val phone: String?,
    val connected: Boolean,
    val deepLink: String,
    val tgName: String? = null,
    val tgUsername: String? = null,
)
