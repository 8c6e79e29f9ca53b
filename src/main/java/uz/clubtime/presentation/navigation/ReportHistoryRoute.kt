/*
 * Serializable navigation key with no arguments, so all its back-stack entries compare equal.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object ReportHistoryRoute : NavKey
