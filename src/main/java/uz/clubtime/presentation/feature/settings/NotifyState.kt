/*
 * Immutable state holding notification settings, the recipient list, a loading flag for that list
 * and an optional pending recipient link.
 */
package uz.clubtime.presentation.feature.settings

import uz.clubtime.domain.model.NotifySettings

data class NotifyState(
    val settings: NotifySettings = NotifySettings(),
    /** Xabar oladiganlar ro‘yxati. */
    val recipients: List<NotifyRecipientUi> = emptyList(),
    val recipientsLoading: Boolean = false,
    val recipientLink: RecipientLinkAction? = null,
)
