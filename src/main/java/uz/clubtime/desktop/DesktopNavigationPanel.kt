/*
 * Draws a resizable side panel: a drag handle on its left edge and a station panel to the right of
 * it. Width and station choice live in MutableState objects owned by the caller, and the panel
 * writes back to them through small setter helpers. The panel shows the selected station or, if
 * none is selected, the last station, and stays empty if neither is set. Expanding hands the
 * station to the main navigation by pushing a focus route and switching to the stations tab.
 */
package uz.clubtime.desktop

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation3.runtime.NavKey

import java.awt.Cursor

import uz.clubtime.core.theme.AppTheme
import uz.clubtime.presentation.components.deskFocusSurface
import uz.clubtime.presentation.components.tint
import uz.clubtime.presentation.navigation.BottomTab
import uz.clubtime.presentation.navigation.StationFokusRoute

/**
 * Drags write to panelDragWidth, but the panel is drawn at panelWidth, so the caller decides how
 * the two relate.
 */
@Composable
internal fun AnimatedVisibilityScope.DesktopNavigationPanel(
    panelDragWidth: MutableState<Float>,
    panelWidth: Float,
    density: Density,
    selectedStationState: MutableState<String?>,
    lastStationState: MutableState<String?>,
    backStack: SnapshotStateList<NavKey>,
    tabSwitched: MutableState<Boolean>,
    currentTab: MutableState<BottomTab>,
) {
    Row(
        Modifier
            .fillMaxHeight()
            .shadow(24.dp)
            .background(AppTheme.colors.bg)
            .background(AppTheme.colors.text.tint(5)),
    ) {
        // The handle sits on the panel's left edge, so dragging left widens it.
        val resizeState = rememberDraggableState { dx ->
            val dp = panelWidth - dx / density.density
            // Drag deltas arrive in pixels, are turned into dp and subtracted, and the result is
            // clamped to 320..720. With panelWidth 400, density 2 and dx -40 px, the new width is
            // 420; with dx +1000 px it would be -100, which is clamped to 320.
            setPanelDragWidth(panelDragWidth, dp.coerceIn(320f, 720f))
        }
        Box(
            Modifier
                .width(9.dp)
                .fillMaxHeight()
                .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
                .draggable(state = resizeState, orientation = Orientation.Horizontal),
            contentAlignment = Alignment.Center,
        ) {
            // A 1 dp hairline centred in the 9 dp grab area, so the drag target is wider than the
            // visible line.
            Box(Modifier.width(1.dp).fillMaxHeight().background(AppTheme.colors.hairline1))
        }
        Box(
            modifier = Modifier
                .width(panelWidth.dp)
                .fillMaxHeight()
                .deskFocusSurface(),
            contentAlignment = Alignment.TopStart,
        ) {
            // A selected "a" with last "b" shows "a"; a null selection shows "b". Closing clears
            // only the selection, so the panel hides only when no last station is set.
            val targetId = selectedStation(selectedStationState) ?: lastStation(lastStationState)
            if (targetId != null) {
                // Remembered outside key(targetId), so the owner survives switching stations and
                // is disposed only when this branch leaves composition, as when both states are
                // null.
                val panelOwner = remember { PanelViewModelOwner() }
                DisposableEffect(Unit) {
                    onDispose { panelOwner.dispose() }
                }
                // View models requested inside the station panel resolve against panelOwner
                // instead of the surrounding owner.
                CompositionLocalProvider(LocalViewModelStoreOwner provides panelOwner) {
                    // Keying on the id discards the station panel's remembered state whenever a
                    // different station is shown.
                    key(targetId) {
                        DesktopStationPanel(
                            stationId = targetId,
                            onClose = {
                                setSelectedStation(selectedStationState, null)
                            },
                            onExpand = {
                                val stationId = targetId
                                setSelectedStation(selectedStationState, null)
                                backStack.add(StationFokusRoute(stationId))
                                tabSwitched.value = true
                                currentTab.value = BottomTab.STATIONS
                            },
                        )
                    }
                }
            }
        }
    }
}

internal fun selectedStation(state: MutableState<String?>): String? = state.value

internal fun lastStation(state: MutableState<String?>): String? = state.value

internal fun setSelectedStation(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setPanelDragWidth(state: MutableState<Float>, value: Float) {
    state.value = value
}
