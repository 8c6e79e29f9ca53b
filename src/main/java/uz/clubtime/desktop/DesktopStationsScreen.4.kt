package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme

/**
 * The club-owner desktop shell — stations navigation shell
 * plus the full-screen summary dashboard.
 *
 * Views share the window:
 *  - **Summary**: the dashboard screen.
 *  - **Stations**: the stations grid (`ScreenTabletApp`). The header
 *    moves `total stations` + the `stations/booking` toggle into the
 *    top bar.
 */
@Composable
fun DesktopStationsScreen() {
    val colors = AppTheme.colors
    var view by remember { mutableStateOf(DeskView.Main) }
    // Grid → top-bar handoff: the grid owns booking mode, search and filter fields;
    // the header renders the toggle and emits clicks back.
    val total = remember { mutableStateOf(0) }
    val bookingMode = remember { mutableStateOf(false) }
    // Held in state so the grid can swap in its own handler. The starting no-op means toggle
    // clicks do nothing until the grid has published one.
    val onToggleBooking = remember { mutableStateOf<() -> Unit>({}) }

    // The state above is remembered before this early return. That keeps its slots and values
    // stable while the gateway goes from missing to present and back.
    if (AppRuntime.gatewayOrNull == null) {
        DesktopSetupRequired(modifier = Modifier.fillMaxSize())
        return
    }

    Column(Modifier.fillMaxSize().background(colors.bg)) {
        // Title bar only in main view — the top bar.
        if (view == DeskView.Main) {
            DeskTitleBar(
                view = view,
                onSelect = { view = it },
                totalStations = total.value,
                bookingMode = bookingMode.value,
                onToggleBooking = { onToggleBooking.value() },
            )
            // A fixed-height spacer between the title bar and the content area, sized by
            // StreamLine.
            Box(Modifier.fillMaxWidth().height(StreamLine))
        }
        when (view) {
            DeskView.Summary -> DashboardScreen(modifier = Modifier.weight(1f).fillMaxWidth())
            DeskView.Stats -> StatsScreen(modifier = Modifier.weight(1f).fillMaxWidth())
            DeskView.Settings -> SettingsScreen(modifier = Modifier.weight(1f).fillMaxWidth())
            // The provider passes the MutableState holders themselves, not their values. When the
            // grid writes to them, the title bar reads the new values on its next composition.
            DeskView.Stations -> CompositionLocalProvider(
                LocalDesktopShellConfig provides DesktopShellConfig(
                    totalStations = total,
                    bookingMode = bookingMode,
                    onToggleBooking = onToggleBooking,
                ),
            ) {
                ScreenTabletApp(singlePane = true, modifier = Modifier.weight(1f).fillMaxWidth())
            }
        }
    }

    // Auth gate on top of the shell: signed-out staff sees the unlock screen.
    var eclSignedIn by remember { mutableStateOf(false) }
    // This is emitted after the shell Column, in the same parent. The shell stays composed
    // underneath while staff are signed out.
    if (!eclSignedIn) {
        UnlockScreen(
            onState = { eclSignedIn = it is AuthState.SignedIn },
            renew = { _ ->
                // Desktop: full auth reset.
                AppRuntime.gatewayOrNull = null
                AppEnv.credsSaver(null)
            },
        )
    }
}

/**
 * The unwired-gateway panel, shown when no gateway is configured.
 */
@Composable
private fun DesktopSetupRequired(modifier: Modifier = Modifier) {
    val s = LocalStrings.current
    Column(
        modifier = modifier.padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(s.home1Two, color = AppTheme.colors.text, style = AppTheme.type.screenTitle)
        Text(
            s.welcomeConnectPrompt,
            modifier = Modifier.padding(top = 8.dp),
            color = AppTheme.colors.text2,
            style = AppTheme.type.body,
        )
    }
}

/**
 * Empty state of the stations grid with an add-station call to action.
 */
@Composable
private fun DeskStationsEmpty(onAdd: () -> Unit, modifier: Modifier = Modifier) {
    val s = LocalStrings.current
    val colors = AppTheme.colors
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(88.dp).clip(RoundedCornerShape(24.dp)).background(colors.surface2),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.GridView, null, modifier = Modifier.size(40.dp), tint = colors.text2)
        }
        Text(
            s.stationsEmptyTitle,
            modifier = Modifier.padding(top = 20.dp),
            color = colors.text,
            textAlign = TextAlign.Center,
            style = AppTheme.type.screenTitle,
        )
        Text(
            s.homeWelcomeSubtitle,
            modifier = Modifier.padding(top = 10.dp).fillMaxWidth(0.6f),
            color = colors.text2,
            textAlign = TextAlign.Center,
            style = AppTheme.type.body,
        )
        Row(
            Modifier
                .padding(top = 24.dp)
                .height(46.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(colors.text)
                .clickable(onClick = onAdd)
                .padding(horizontal = 22.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Add, null, modifier = Modifier.size(19.dp), tint = colors.onButton)
            // The two leading spaces act as the gap between the icon and the label, since the Row
            // sets no spacing.
            Text("  " + s.addStationCta, color = colors.onButton, style = AppTheme.type.bodyStrong)
        }
    }
}
