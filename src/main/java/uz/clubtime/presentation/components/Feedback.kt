/*
 * Routes one-off ViewModel messages to a styled snackbar. A screen remembers a SnackbarController
 * over a SnackbarHostState and must expose it through LocalSnackbarController. CollectMessages
 * reads that local and passes each collected UserMessage to the controller's show. AppSnackbarHost
 * renders whatever that same host state is currently displaying, so the controller and the host
 * must share one SnackbarHostState.
 */
package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.Flow
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.presentation.mvi.UserMessage

/** Provides the app-wide [SnackbarController]; fails when read without a provider. */
val LocalSnackbarController = staticCompositionLocalOf<SnackbarController> {
    // Having no default means a missing provider fails on the first read rather than letting
    // messages go nowhere.
    error("No SnackbarController provided")
}

/** Builds a [SnackbarController] bound to [hostState] and the current strings. */
@Composable
fun rememberSnackbarController(hostState: SnackbarHostState): SnackbarController {
    // The scope belongs to this composition, so coroutines launched through it are cancelled when
    // the caller leaves composition.
    val scope = rememberCoroutineScope()
    val strings = LocalStrings.current
    // Keying on hostState and strings rebuilds the controller when either changes, such as a new
    // strings instance; the remembered scope is stable and needs no key.
    return remember(hostState, strings) { SnackbarController(hostState, scope, strings) }
}

/**
 * Renders the M3 [SnackbarHost], accenting the border and icon by semantic role so
 * success and error messages are visually distinct.
 */
@Composable
fun AppSnackbarHost(hostState: SnackbarHostState) {
    val colors = AppTheme.colors
    SnackbarHost(hostState) { data ->
        val isError = (data.visuals as? AppSnackbarVisuals)?.isError == true
        val accent = if (isError) colors.over else colors.free
        val shape = RoundedCornerShape(14.dp)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(elevation = 10.dp, shape = shape, clip = false)
                .clip(shape)
                .background(colors.surface)
                .border(1.dp, accent.copy(alpha = 0.4f), shape)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = if (isError) Icons.Outlined.ErrorOutline else Icons.Filled.CheckCircle,
                contentDescription = null,
                tint = accent,
                modifier = Modifier.size(20.dp),
            )
            Text(
                text = data.visuals.message,
                color = colors.text,
                style = AppTheme.type.body,
            )
        }
    }
}

/**
 * Collects one-off [UserMessage]s from a ViewModel's [events] flow and hands each to the
 * current [SnackbarController].
 *
 * @param events one-off messages emitted by the ViewModel.
 */
@Composable
fun CollectMessages(events: Flow<UserMessage>) {
    val controller = LocalSnackbarController.current
    // Keyed on events, so a new flow instance cancels the running collector and starts another;
    // collect suspends for as long as the effect stays in composition.
    LaunchedEffect(events) {
        events.collect { controller.show(it) }
    }
}
