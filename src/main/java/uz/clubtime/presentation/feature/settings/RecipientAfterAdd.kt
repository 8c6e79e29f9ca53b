package uz.clubtime.presentation.feature.settings

/** What to do right after a recipient is added. */
enum class RecipientAfterAdd { NONE, SHARE, OPEN_BOT }
