/*
 * Shows the user's name in one info row and hands onEditName to it; a blank name is displayed as a
 * dash.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable

import uz.clubtime.core.i18n.Strings

@Composable
internal fun ProfileInfoRowContent(
    s: Strings,
    state: SettingsState,
    onEditName: () -> Unit,
) {
    InfoRow(Icons.Default.Person, s.fullName, state.userName.ifBlank { "—" }, onEditName)
}
