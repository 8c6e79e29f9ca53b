package uz.clubtime.domain.model

import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.theme.ThemeMode

/** The signed-in user's profile as the server keeps it; null fields are not set there. */
data class UserProfile(
    val username: String?,
    val clubName: String? = null,
    val language: AppLanguage? = null,
    val theme: ThemeMode? = null,
)
