package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import uz.clubtime.core.theme.AppTheme

/**
 * Paints the theme background across the full area, then lays the content out inside DeskPage.
 */
@Composable
private fun OpaquePage(content: @Composable () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(AppTheme.colors.bg)
    ) {
        DeskPage { content() }
    }
}

/**
 * Same full-size background as OpaquePage, but the content is placed directly, without DeskPage.
 */
@Composable
private fun Opaque(content: @Composable () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(AppTheme.colors.bg)
    ) { content() }
}
