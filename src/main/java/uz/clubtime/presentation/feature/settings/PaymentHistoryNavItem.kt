/*
 * Settings row with a receipt icon, the paymentHistory title and an empty subtitle.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.runtime.Composable
import kotlin.Unit
import uz.clubtime.core.i18n.Strings

/**
 * The click handler is onOpenHistory itself, passed through unchanged, so navigation is left to
 * the caller.
 */
@Composable
internal fun PaymentHistoryNavItem(strings: Strings, onOpenHistory: () -> Unit) =
    NavRow(
        icon = Icons.Filled.ReceiptLong,
        title = strings.paymentHistory,
        subtitle = "",
        onClick = onOpenHistory,
    )
