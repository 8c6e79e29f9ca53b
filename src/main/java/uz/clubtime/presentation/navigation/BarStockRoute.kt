/*
 * Serializable navigation key carrying an optional sort string that defaults to null when omitted;
 * two keys are equal only when their sort values match.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class BarStockRoute(val sort: String? = null) : NavKey
