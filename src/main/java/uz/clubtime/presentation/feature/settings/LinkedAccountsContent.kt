/*
 * Renders one row per linked account in list order, with dividers only between rows; values come
 * from the matching SettingsState fields, and a blank Apple value falls back to a placeholder.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.runtime.Composable

@Composable
internal fun LinkedAccountsContent(
    accounts: List<LinkedAccount>,
    state: SettingsState,
) {
    accounts.forEachIndexed { i, acc ->
        if (i > 0) GroupDivider()
        when (acc) {
            LinkedAccount.TELEGRAM -> AccountRow({}, "Telegram", state.telegram)
            LinkedAccount.GOOGLE -> AccountRow({}, "Gmail", state.gmail)
            LinkedAccount.APPLE -> AccountRow({}, "Apple", state.apple.ifBlank { "Apple ID" })
        }
    }
}
