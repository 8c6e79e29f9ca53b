package uz.clubtime.presentation.feature.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Bosqich rangi + matni + sahna */
internal data class IntroPage(
    val accent: Color,
    val title: String,
    val body: String,
    val scene: @Composable () -> Unit,
)
