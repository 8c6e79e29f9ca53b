/*
 * A disposal result that resets DesktopKeys.stationsPanelOpen to false.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class StationsPanelDisposable : DisposableEffectResult {
    override fun dispose() { DesktopKeys.stationsPanelOpen = false }
}
