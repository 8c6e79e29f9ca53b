/*
 * Renders one station row by reading the station at the given index and its group's type styling,
 * then passing display flags and three click handlers to TableRow. Each handler only writes the
 * station's id into one of three shared MutableState holders, replacing any earlier id.
 */
package uz.clubtime.presentation.feature.stations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.domain.model.Station
import uz.clubtime.presentation.components.accentColor
import uz.clubtime.presentation.components.icon

// Row content for one station in the station type detail list; each action is remembered per station and passed through the gate.
internal class StationTypeDetailItemContent(
    private val items: List<Station>,
    private val group: StationGroup,
    private val colors: AppColorPalette,
    private val gate: (action: () -> Unit) -> () -> Unit,
    private val renameId: androidx.compose.runtime.MutableState<String?>,
    private val devicePickId: androidx.compose.runtime.MutableState<String?>,
    private val confirmDeleteId: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, otherwise the list lookup throws.
        val st = items[index]
        val icon = group.type.icon
        val accent = group.type.accentColor(colors)
        val name = st.name
        val hasSession = st.session != null
        val hasTuyaDevice = st.tuyaDeviceId != null
        // remember(st) rebuilds the lambda only when the station at this index changes by
        // equality, while gate wraps it again on every recomposition.
        val onRename = gate(remember(st) { { renameId.value = st.id } })
        val onDevicePick = gate(remember(st) { { devicePickId.value = st.id } })
        val onConfirmDelete = gate(remember(st) { { confirmDeleteId.value = st.id } })
        TableRow(icon, accent, name, hasSession, hasTuyaDevice, onRename, onDevicePick, onConfirmDelete)
    }
}
