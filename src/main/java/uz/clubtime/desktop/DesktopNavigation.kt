/*
 * Provides opaque full-screen backgrounds and the two Compose hosts that connect the station-type
 * form to StationTypesViewModel. Both hosts get the view model through Koin, collect its state,
 * pass its events to CollectMessages and then show DesktopNewStationTypeScreen. The create host
 * waits for the submitted name to appear in the types list before calling onCreated. The edit host
 * looks up the station family by prefix and calls onBack if none exists once stations are loaded.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import uz.clubtime.core.theme.AppTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.domain.model.StationType
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.feature.stations.StationTypesViewModel
import uz.clubtime.presentation.feature.stations.groupStations

/**
 * Fills the available space with the theme background and nests the content inside DeskPage.
 */
@Composable
internal fun OpaquePage(content: @Composable () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(AppTheme.colors.bg)
    ) {
        DeskPage { content() }
    }
}

/**
 * Same opaque background as OpaquePage, but the content is drawn directly without DeskPage.
 */
@Composable
internal fun Opaque(content: @Composable () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(AppTheme.colors.bg)
    ) { content() }
}

@Composable
internal fun NewStationTypeHost(
    onBack: () -> Unit,
    onCreated: (name: String) -> Unit,
) {
    val vm = koinViewModel<StationTypesViewModel>()
    val uiState = vm.state.collectAsState()
    CollectMessages(vm.events)
    // After creating, wait until a type with the entered name shows up in
    // the types list before reporting it as created.
    val pendingNameState = remember { mutableStateOf<String?>(null) }
    // The delegated var reads and writes the same holder that is handed to onNewTypeSubmit.
    var pendingName by pendingNameState

    // Keyed on both values, so the check reruns when a name becomes pending and whenever the types
    // list changes; a pending "Pool" matches a loaded type named "pool".
    LaunchedEffect(pendingName, uiState.value.types) {
        val name = pendingName ?: return@LaunchedEffect
        if (uiState.value.types.any { it.name.equals(name, ignoreCase = true) }) {
            // Clearing before the callback means onCreated fires once per pending name, even if
            // the types list changes again.
            pendingName = null
            onCreated(name)
        }
    }

    DesktopNewStationTypeScreen(
        error = uiState.value.newTypeError,
        designs = uiState.value.designs,
        onCreate = { name, type, rate, vip, designId, tariffs ->
            vm.onNewTypeSubmit(pendingNameState, name, type ?: StationType.BILLIARD, rate, vip, designId, tariffs)
        },
        onBack = onBack,
    )
}

@Composable
internal fun EditStationTypeHost(
    prefix: String,
    onBack: () -> Unit,
    onRenamed: (name: String) -> Unit,
) {
    val vm = koinViewModel<StationTypesViewModel>()
    val uiState = vm.state.collectAsState()
    CollectMessages(vm.events)

    val group = groupStations(uiState.value.stations, uiState.value.types)
        .firstOrNull { it.prefix == prefix }
    if (group == null) {
        // No station family with this prefix: go back to the type list
        // once the stations have been loaded.
        LaunchedEffect(uiState.value.stationsLoaded) {
            if (uiState.value.stationsLoaded) onBack()
        }
        // Returning early skips the form, so nothing is shown until the family appears or onBack
        // runs.
        return
    }

    // The original prefix identifies the family to onEditTypeSave, and a null type from the form
    // falls back to the family's current type.
    DesktopNewStationTypeScreen(
        error = uiState.value.newTypeError,
        // Tariffs are taken from the first station of the family.
        initialTariffs = group.stations.firstOrNull()?.tariffs ?: emptyList(),
        designs = uiState.value.designs,
        onCreate = { name, type, rate, vip, designId, tariffs ->
            vm.onEditTypeSave(prefix, onRenamed, name, type ?: group.type, rate, vip, designId, tariffs)
        },
        onBack = onBack,
        existingPrefix = group.prefix,
        existingName = group.type,
        existingRate = group.rate,
        existingDesignId = group.designId,
    )
}
