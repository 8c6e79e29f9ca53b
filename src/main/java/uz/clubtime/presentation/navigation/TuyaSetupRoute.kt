package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Tuya setup guide opened at the given step.
 */
@Serializable
data class TuyaSetupRoute(val step: Int) : NavKey
