package uz.clubtime.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.TariffRule
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.feature.stations.AddError
import uz.clubtime.presentation.feature.stations.NewStationTypeScreen
import uz.clubtime.presentation.feature.stations.StationActionSheets
import uz.clubtime.presentation.feature.stations.StationFokusBody
import uz.clubtime.presentation.feature.stations.StationTypeDetailScreen
import uz.clubtime.presentation.feature.stations.StationsViewModel

/**
 * The station in the right-hand side panel: name, expand and close, then the focus body. Links
 * that need a full screen (manual session, reservations) expand the panel into the focus view.
 */
@Composable
fun DesktopStationPanel(
    stationId: String,
    onClose: () -> Unit,
    onExpand: () -> Unit,
    vm: StationsViewModel = koinViewModel(),
) {
    val state by vm.state.collectAsStateWithLifecycle()
    CollectMessages(vm.events)
    val c = AppTheme.colors
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The header is blank when the id matches no station in the current state.
            Text(state.station(stationId)?.name.orEmpty(), Modifier.weight(1f), color = c.text, style = AppTheme.type.headline, maxLines = 1)
            IconButton(onExpand) { Icon(Icons.Filled.OpenInFull, null, tint = c.text2) }
            IconButton(onClose) { Icon(Icons.Filled.Close, null, tint = c.text2) }
        }
        // All three link callbacks expand the panel, because those flows need the full focus view.
        StationFokusBody(stationId, vm, state, { onExpand() }, { onExpand() }, { onExpand() })
    }
    // The action sheets are hosted outside the panel column but share its state and vm::onEvent.
    DeskOverlayHost { StationActionSheets(state, vm::onEvent) }
}

/** A view-model store for one screen or session (the side panel, a pay-screen visit, a signed-in session); cleared when it goes away. */
class PanelViewModelOwner : ViewModelStoreOwner {
    /**
     * Each owner has its own store, so view models obtained through it are separate from other
     * screens' instances.
     */
    override val viewModelStore = ViewModelStore()

    /**
     * Clearing the store clears every view model in it. Call this when the screen or session the
     * owner stands for ends.
     */
    fun dispose() = viewModelStore.clear()
}

/** Profile of one station type; [onSelect] opens its editor. */
@Composable
fun DesktopStationTypeDetailScreen(prefix: String, onBack: () -> Unit, onSelect: (String) -> Unit) =
    StationTypeDetailScreen(prefix, onBack, onSelect)

/**
 * Create or edit form of a station type; with [existingPrefix] it edits that type, seeded with its
 * type ([existingName]), rate, design and tariffs.
 */
@Composable
fun DesktopNewStationTypeScreen(
    error: AddError?,
    designs: List<StationDesign>,
    onCreate: (name: String, type: StationType?, rate: Long, vip: Long?, designId: String, tariffs: List<TariffRule>) -> Unit,
    onBack: () -> Unit,
    initialTariffs: List<TariffRule> = emptyList(),
    existingPrefix: String? = null,
    existingName: StationType? = StationType.BILLIARD,
    existingRate: Long = 0L,
    existingDesignId: String = "",
) = NewStationTypeScreen(
    error = error,
    designs = designs,
    onCreate = onCreate,
    onBack = onBack,
    initialName = existingPrefix,
    initialType = existingName,
    initialRate = existingRate,
    initialDesignId = existingDesignId,
    initialTariffs = initialTariffs,
)
