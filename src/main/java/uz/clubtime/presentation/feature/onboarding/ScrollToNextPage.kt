/*
 * Animates a Compose pager one page forward from its current page.
 */
package uz.clubtime.presentation.feature.onboarding

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToNextPage(
     pager : PagerState
){
    // Suspends until the scroll animation completes, so callers need a coroutine scope.
    pager.animateScrollToPage(pager.currentPage + 1)
}
