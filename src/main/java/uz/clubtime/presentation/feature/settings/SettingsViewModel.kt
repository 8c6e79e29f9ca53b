package uz.clubtime.presentation.feature.settings

/**
 * Account linking: which providers a logged-in account has connected.
 */
fun linkedAccounts(
    telegram: String,
    gmail: String,
    appleConnected: Boolean,
): List<LinkedAccount> = buildList {
    // Blank counts as unlinked, so a whitespace-only handle adds nothing; order is always
    // Telegram, Google, Apple.
    if (telegram.isNotBlank()) add(LinkedAccount.TELEGRAM)
    if (gmail.isNotBlank()) add(LinkedAccount.GOOGLE)
    if (appleConnected) add(LinkedAccount.APPLE)
}
