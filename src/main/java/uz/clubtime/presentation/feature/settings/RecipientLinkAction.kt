package uz.clubtime.presentation.feature.settings

/** The action to take after adding a recipient, together with its deep link. */
data class RecipientLinkAction(val action: RecipientAfterAdd, val deepLink: String)
