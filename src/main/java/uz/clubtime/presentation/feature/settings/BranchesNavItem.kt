/*
 * Store-icon settings row titled with strings.branchesTitle and an empty subtitle; clicking it
 * sets the caller-owned showBranches flag to true.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Store
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import uz.clubtime.core.i18n.Strings

/**
 * This row never sets the flag back to false.
 */
@Composable
internal fun BranchesNavItem(strings: Strings, showBranches: MutableState<Boolean>) =
    NavRow(Icons.Filled.Store, strings.branchesTitle, "") { showBranches.value = true }
