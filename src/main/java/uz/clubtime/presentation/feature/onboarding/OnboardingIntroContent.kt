/*
 * Shows the intro screen; finishing marks onboarding done in preferences and clears the phase,
 * while getting started switches the controller's phase to the tour.
 */
package uz.clubtime.presentation.feature.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

/**
 * Intro — tugatish yoki yo'riqqa o'tish [controller]ga uzatiladi.
 */
@Composable
internal fun AnimatedVisibilityScope.OnboardingIntroContent(controller: OnboardingController) {
    OnboardingIntro(
        onFinish = { controller.finish() },
        onGetStarted = { controller.startTour() },
    )
}
