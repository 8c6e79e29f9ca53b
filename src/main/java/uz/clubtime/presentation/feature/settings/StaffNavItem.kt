/*
 * Groups-icon settings row titled with strings.staffTitle; clicking it sets the caller-owned
 * showStaff flag to true.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import uz.clubtime.core.i18n.Strings

/**
 * Nothing here sets the flag back to false.
 */
@Composable
internal fun StaffNavItem(strings: Strings, showStaff: MutableState<Boolean>) =
    NavRow(Icons.Filled.Groups, strings.staffTitle, "") { showStaff.value = true }
