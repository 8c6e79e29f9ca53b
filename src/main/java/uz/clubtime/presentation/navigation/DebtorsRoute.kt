/*
 * Navigation key with no arguments, encodable through its serialization annotation.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object DebtorsRoute : NavKey
