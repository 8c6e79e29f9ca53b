package uz.clubtime.data.billing

/**
 * Гейт покупки: покупка в приложении разрешена на всех платформах, кроме iOS.
 */
fun purchaseUiAllowed(platform: String): Boolean = platform != "ios"
