/*
 * Serializable NavKey holding one prefix string; two keys are equal when their prefixes match.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable data class EditStationTypeRoute(val prefix: String) : NavKey
