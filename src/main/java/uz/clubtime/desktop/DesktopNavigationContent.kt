package uz.clubtime.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.delay
import uz.clubtime.presentation.components.AppBackHandler
import uz.clubtime.presentation.components.tapScrim
import uz.clubtime.presentation.navigation.BottomTab
import uz.clubtime.presentation.navigation.NewStationTypeRoute
import uz.clubtime.presentation.navigation.ReservationsRoute
import uz.clubtime.presentation.navigation.StationTypesRoute

/** Stansiyalar ekrani + o‘ng tomondan slide bo‘lib chiqadigan stansiya paneli. */
private class DesktopNavigationContent(
    private val backStack: SnapshotStateList<NavKey>,
    private val tabSwitched: MutableState<Boolean>,
    private val currentTab: MutableState<BottomTab>,
) {
    @Composable
    operator fun invoke() {
        // The system property is read only on the first composition; afterwards the saved value is
        // restored. If the property is unset, the value is null and the panel starts closed.
        val selectedStationState = rememberSaveable { mutableStateOf<String?>(System.getProperty("clubtime.selectStation")) }
        var selectedStation by selectedStationState
        // -1f = default (ekran kengligidan hisoblanadi); musbat bo‘lsa — foydalanuvchi drag qilgan kenglik
        val panelDragWidthState = rememberSaveable { mutableStateOf(-1f) }
        val panelDragWidth by panelDragWidthState
        val density = LocalDensity.current
        val windowInfo = LocalWindowInfo.current
        // containerSize is in pixels, so dividing by density gives dp.
        val winWidthDp = windowInfo.containerSize.width / density.density
        // Any positive saved drag width wins over the computed default, and the default is never
        // used again while that saved value survives. Worked example: a 1280 dp window gives
        // 358.4, clamped to 400; a 2560 dp window gives 716.8, clamped to 640.
        val panelWidth = if (panelDragWidth > 0f) {
            panelDragWidth
        } else {
            // Oyna kengligining 28%i, 400..640 dp oralig‘ida
            (winWidthDp * 0.28f).coerceIn(400f, 640f)
        }

        // Stansiya paneli ochiq bo‘lsa, orqaga qaytish uni yopadi.
        AppBackHandler(enabled = selectedStation != null) { selectedStation = null }
        // Tanlangan stansiya o‘zgarganda fokus panelga moslanadi.
        val focusManager = LocalFocusManager.current
        // This re-runs on every change of selectedStation, including the change to null when the
        // panel closes.
        LaunchedEffect(selectedStation) { focusStationPanel(focusManager, selectedStation) }
        SideEffect {
            // SideEffect runs after every successful composition, so DesktopKeys always gets the
            // open state from the latest composition.
            DesktopKeys.setStationsPanelOpen(selectedStation != null)
        }
        DisposableEffect(Unit) { onDispose { /* Ochiq panel shu composable bilan yo‘qoladi. */ } }

        Box(Modifier.fillMaxSize()) {
            // Panel ochiq bo‘lsa, tashqariga bosish (tapScrim) uni yopadi.
            DesktopStationsScreen(
                onSelectStation = { selectedStation = it },
                onNavClubs = { goTab(tabSwitched, currentTab, BottomTab.DASHBOARD) },
                onNavReports = { goTab(tabSwitched, currentTab, BottomTab.SETTINGS) },
                onOpenSettings = { backStack.push(StationTypesRoute) },
                onAddItem = { backStack.push(NewStationTypeRoute) },
                onOpenHistory = { backStack.push(ReservationsRoute()) },
                selectedStationId = selectedStation,
                modifier = Modifier
                    .fillMaxSize()
                    .then(if (selectedStation != null) Modifier.tapScrim { selectedStation = null } else Modifier),
            )

            // Panel yopilayotganda ham oxirgi stansiyaning detail ekrani ko‘rinib tursin
            // (AnimatedVisibility exit vaqtida tozalansa bo‘shliq paydo bo‘lib qolardi).
            var lastStation by remember { mutableStateOf<String?>(null) }
            // This runs during composition and never resets to null. lastStation therefore keeps
            // the last id while the exit animation plays.
            if (selectedStation != null) lastStation = selectedStation
            // The `{ it }` offset is the panel's full width, so the panel slides in from and out
            // past the right edge. Exit (220 ms) is shorter than enter (280 ms).
            AnimatedVisibility(
                visible = selectedStation != null,
                modifier = Modifier.align(Alignment.CenterEnd),
                enter = slideInHorizontally(tween(280, easing = FastOutSlowInEasing)) { it } +
                    fadeIn(tween(200)),
                exit = slideOutHorizontally(tween(220, easing = FastOutSlowInEasing)) { it } +
                    fadeOut(tween(160)),
            ) {
                // lastStation is passed rather than selectedStation, so the detail screen keeps
                // its station id until the exit animation ends.
                stationPanelContent(
                    panelDragWidthState,
                    panelWidth,
                    density,
                    selectedStationState,
                    lastStation,
                    backStack,
                    tabSwitched,
                    currentTab,
                )
            }
        }
    }
}

/**
 * Stansiya paneli: chap chetida drag-resize tutqichi, ichida stansiya detail ekrani va
 * yopish tugmasi.
 */
@Composable
private fun stationPanelContent(
    panelDragWidthState: MutableState<Float>,
    panelWidth: Float,
    density: Density,
    selectedStationState: MutableState<String?>,
    lastStation: String?,
    backStack: SnapshotStateList<NavKey>,
    tabSwitched: MutableState<Boolean>,
    currentTab: MutableState<BottomTab>,
) {
    // These delegates write through to the caller's state, so drag and close update the parent
    // directly.
    var panelDragWidth by panelDragWidthState
    var selectedStation by selectedStationState
    // Drag: yangi panel kengligi 340..800 dp oralig‘ida cheklanadi
    val dragState = rememberDraggableState { delta ->
        val newPx = panelWidth * density.density + delta
        // Worked example: panelWidth 500 dp at density 2 with a 20 px delta gives (1000 + 20) / 2
        // = 510 dp. The 340..800 range is wider than the 400..640 default, so dragging can go past
        // the default bounds.
        panelDragWidth = (newPx / density.density).coerceIn(340f, 800f)
    }
    Row(Modifier.fillMaxHeight()) {
        // Drag-resize tutqichi — 8 dp kenglikda.
        Box(
            Modifier
                .width(8.dp)
                .fillMaxHeight()
                .background(DesktopTheme.line)
                .draggable(
                    orientation = Orientation.Horizontal,
                    state = dragState,
                    enabled = true
                )
        ) {}
        // The panel's total width is panelWidth plus the 8 dp handle.
        Box(
            Modifier
                .width(panelWidth.dp)
                .fillMaxHeight()
                .background(DesktopTheme.panel)
        ) {
            // Nav-callback’lar avval panelni yopadi, keyin navigatsiya qiladi.
            StationDetailScreen(
                onBack = { selectedStation = null },
                onNavClubs = {
                    selectedStation = null
                    goTab(
                        tabSwitched,
                        currentTab,
                        BottomTab.DASHBOARD
                    )
                },
                onNavReports = {
                    selectedStation = null
                    goTab(
                        tabSwitched,
                        currentTab,
                        BottomTab.SETTINGS
                    )
                },
                onOpenSettings = {
                    selectedStation = null
                    backStack.push(StationTypesRoute)
                },
                onAddItem = {
                    selectedStation = null
                    backStack.push(NewStationTypeRoute)
                },
                onOpenHistory = {
                    selectedStation = null
                    backStack.push(ReservationsRoute())
                },
                embedded = true,
                stationId = lastStation,
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth()
            )

            // Yopish tugmasi panel ochilgandan keyin 280 ms o‘tib ko‘rinadi.
            var compactState by remember { mutableStateOf(false) }
            // The key is a Boolean, so switching from one station to another does not restart this
            // effect; only opening or closing does. If the panel closes during the delay, the
            // coroutine is cancelled and restarted, and compactState ends up false.
            LaunchedEffect(selectedStation != null) {
                if (selectedStation == null) {
                    compactState = false
                } else {
                    compactState = true
                    // 280 ms matches the enter slide duration, so the button shows once the panel
                    // has finished sliding in.
                    delay(280)
                    compactState = false
                }
            }
            if (!compactState) {
                Box(Modifier.align(Alignment.TopStart).padding(start = 12.dp, top = 12.dp)) {
                    val closeFocusManager = LocalFocusManager.current
                    // Focus is cleared after closing so it does not stay on a button that is about
                    // to leave the composition.
                    AnimatedButton(
                        onClick = {
                            selectedStation = null
                            closeFocusManager.clearFocus()
                        },
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = DesktopTheme.line,
                            contentColor = DesktopTheme.textPrimary
                        ),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text("✕",
                            style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
                    }
                }
            }
        }
    }
}
