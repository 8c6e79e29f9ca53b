/*
 * Holds one immutable snapshot of the auth flow's screen state; every field has a default, so
 * AuthState() starts at SPLASH with no input, loading or errors.
 */
package uz.clubtime.presentation.feature.auth

import uz.clubtime.domain.repository.JoinClubResult

data class AuthState(
    val step:             AuthStep = AuthStep.SPLASH,
    val name:             String   = "",
    val loading:          Boolean  = false,
    val telegramDeepLink: String?  = null,
    val appleAttempted:   Boolean  = false,
    val polling:          Boolean  = false,
    val error:            String?  = null,
    val staffMode:        Boolean  = false,
    // Club-code join
    val joinCode:         String   = "",
    val joining:          Boolean  = false,
    val joinError:        JoinClubResult? = null,
)
