/*
 * Manages station types. The list screen groups stations by prefix through groupStations and
 * offers reorder, delete and add-new. The detail screen lists one group's stations with rename,
 * plug-binding and delete dialogs, and adds the next numbered station. Both screens read
 * StationTypesViewModel state and write only by sending StationTypesEvent values. Dialogs are
 * opened by remembering an id or prefix, which is cleared once the event is sent or the dialog is
 * dismissed. The tariff editor changes a list of time-of-day rules by handing a new list to
 * onChange on every edit, using a clock field that accepts only valid HH:MM times.
 */
package uz.clubtime.presentation.feature.stations

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Power
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.formatMoney
import uz.clubtime.core.util.parseMoney
import uz.clubtime.domain.model.TariffRule
import uz.clubtime.presentation.components.AppDialog
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.ConfirmDialog
import uz.clubtime.presentation.components.DialogAction
import uz.clubtime.presentation.components.DialogActionStyle
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.components.accentColor
import uz.clubtime.presentation.components.icon

/** Station types (groups) with their count and rate: reorder, delete, open one, add a new one. */
@Composable
fun StationTypesScreen(onBack: () -> Unit, onEditPrefix: (String) -> Unit, onAddNew: () -> Unit) {
    val vm: StationTypesViewModel = koinViewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    CollectMessages(vm.events)
    val s = LocalStrings.current
    val c = AppTheme.colors
    // Regrouped only when the stations or types change.
    val groups = remember(state.stations, state.types) { groupStations(state.stations, state.types) }
    // The prefix waiting for delete confirmation; null means no dialog.
    var deletePrefix by remember { mutableStateOf<String?>(null) }
    // Moves one group by [by] places and stores the new order of names.
    val move = { i: Int, by: Int ->
        val names = groups.map { it.prefix }.toMutableList()
        val j = i + by
        if (j in names.indices) {
            // The group is removed and then inserted at the target. For example, moving index 1 by
            // -1 in [A, B, C] gives [B, A, C]. The full new order of names is sent.
            names.add(j, names.removeAt(i))
            vm.onEvent(StationTypesEvent.ReorderTypes(names))
        }
    }
    Column(Modifier.fillMaxSize().background(c.bg)) {
        FullScreenHeader(s.existingTitle, onBack, trailing = {
            IconButton(onAddNew) { Icon(Icons.Filled.Add, s.add, tint = c.text) }
        })
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(Dimens.screenHPadding),
            verticalArrangement = Arrangement.spacedBy(Dimens.gapS),
        ) {
            // Rows are keyed by prefix, so reordering moves rows instead of rebuilding them.
            items(groups.size, key = { groups[it].prefix }) { i ->
                val g = groups[i]
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(Dimens.cardRadius)).background(c.surface)
                        .clickable { onEditPrefix(g.prefix) }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(g.type.icon, null, Modifier.size(22.dp), g.type.accentColor(c))
                    Column(Modifier.weight(1f)) {
                        Text(g.prefix, color = c.text, style = AppTheme.type.bodyStrong)
                        Text("${g.count} · ${formatMoney(g.rate)} /${s.perHour}", color = c.text2, style = AppTheme.type.caption)
                    }
                    // The arrows are disabled at the ends of the list, and move also ignores any
                    // target outside the list.
                    IconButton({ move(i, -1) }, enabled = i > 0) { Icon(Icons.Filled.ArrowUpward, null, tint = c.text2) }
                    IconButton({ move(i, 1) }, enabled = i < groups.lastIndex) { Icon(Icons.Filled.ArrowDownward, null, tint = c.text2) }
                    // This only asks for confirmation; the delete event is sent from the dialog.
                    IconButton({ deletePrefix = g.prefix }) { Icon(Icons.Filled.Delete, s.delete, tint = c.over) }
                }
            }
        }
    }
    deletePrefix?.let { p ->
        ConfirmDialog(s.delete, p, s.delete, {
            // The prefix is cleared after the event is sent, which closes the dialog whatever the
            // outcome.
            vm.onEvent(StationTypesEvent.DeleteCategory(p))
            deletePrefix = null
        }, { deletePrefix = null })
    }
}

/** One station type: its stations with rename, plug binding and delete; add a station; edit the type. */
@Composable
fun StationTypeDetailScreen(prefix: String, onBack: () -> Unit, onEdit: (String) -> Unit) {
    val vm: StationTypesViewModel = koinViewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    CollectMessages(vm.events)
    val s = LocalStrings.current
    val c = AppTheme.colors
    // Null when no group has this prefix, for example before the stations load or after the type
    // is deleted. In that case only the header is drawn.
    val group = remember(state.stations, state.types) {
        groupStations(state.stations, state.types).firstOrNull { it.prefix == prefix }
    }
    // These three hold the id of the station whose rename, plug or delete dialog is open. The
    // dialogs below look the id up in the current group, so a station that has gone closes its own
    // dialog.
    val renameId = remember { mutableStateOf<String?>(null) }
    val devicePickId = remember { mutableStateOf<String?>(null) }
    val confirmDeleteId = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().background(c.bg)) {
        FullScreenHeader(prefix, onBack, trailing = {
            IconButton({ onEdit(prefix) }) { Icon(Icons.Filled.Edit, s.edit, tint = c.text) }
        })
        if (group == null) return@Column
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(Dimens.screenHPadding),
            verticalArrangement = Arrangement.spacedBy(Dimens.gapS),
        ) {
            // The row renderer gets the three id holders; the dialogs further down open when one
            // of them is set.
            val rows = StationTypeDetailItemContent(group.stations, group, c, { it }, renameId, devicePickId, confirmDeleteId)
            items(group.stations.size, key = { group.stations[it].id }) { i -> rows(this, i) }
        }
        Box(Modifier.padding(Dimens.screenHPadding)) {
            Button({
                // The new station copies the group's type and rate and is named prefix plus count
                // + 1. For example, a group "PS" with 3 stations adds "PS 4".
                vm.onEvent(StationTypesEvent.AddNamedStation(prefix, "$prefix ${group.count + 1}", group.type, group.rate))
            }, Modifier.fillMaxWidth()) { Text(s.add) }
        }
    }
    // With no group, the list is empty and none of the dialogs can open.
    val stations = group?.stations.orEmpty()
    stations.firstOrNull { it.id == renameId.value }?.let { st ->
        var name by remember(st.id) { mutableStateOf(st.name) }
        AppDialog(
            title = s.nameLabel,
            message = st.name,
            actions = listOf(
                DialogAction(s.cancel) { renameId.value = null },
                DialogAction(s.save, style = DialogActionStyle.PRIMARY) {
                    // The name is sent as typed.
                    vm.onEvent(StationTypesEvent.RenameStation(st.id, name))
                    renameId.value = null
                },
            ),
            onDismiss = { renameId.value = null },
        ) { OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true) }
    }
    // The picker gets the currently bound device. A pick sends SetTuyaDevice for this station and
    // then closes the picker.
    stations.firstOrNull { it.id == devicePickId.value }?.let { st ->
        TuyaDevicePickerSheet(st.name, st.tuyaDeviceId, { id ->
            vm.onEvent(StationTypesEvent.SetTuyaDevice(st.id, id))
            devicePickId.value = null
        }, { devicePickId.value = null }, vm)
    }
    stations.firstOrNull { it.id == confirmDeleteId.value }?.let { st ->
        ConfirmDialog(s.delete, st.name, s.delete, {
            // The dialog closes right after the delete event is sent.
            vm.onEvent(StationTypesEvent.DeleteStation(st.id))
            confirmDeleteId.value = null
        }, { confirmDeleteId.value = null })
    }
}

/** A station row of the type detail: icon, name, session and plug marks, and its actions. */
@Composable
internal fun TableRow(
    icon: ImageVector,
    accent: Color,
    name: String,
    hasSession: Boolean,
    hasTuyaDevice: Boolean,
    onRename: () -> Unit,
    onDevicePick: () -> Unit,
    onConfirmDelete: () -> Unit,
) {
    val c = AppTheme.colors
    val s = LocalStrings.current
    // Tapping anywhere on the row opens rename; the icons have their own actions.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Dimens.cardRadius)).background(c.surface)
            .clickable(onClick = onRename).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(icon, null, Modifier.size(20.dp), accent)
        Column(Modifier.weight(1f)) {
            Text(name, color = c.text, style = AppTheme.type.bodyStrong, maxLines = 1)
            if (hasSession) Text(s.stateRunning, color = c.accent, style = AppTheme.type.caption)
        }
        // The plug icon is tinted with the accent when a device is bound and muted otherwise.
        IconButton(onDevicePick) { Icon(Icons.Filled.Power, s.tuyaBind, tint = if (hasTuyaDevice) c.accent else c.muted) }
        // A station with a running session cannot be deleted.
        IconButton(onConfirmDelete, enabled = !hasSession) { Icon(Icons.Filled.Delete, s.delete, tint = if (hasSession) c.muted else c.over) }
    }
}

/** Time-of-day tariffs: name, from/to clock (HH:MM) and hourly rate per row; every day of the week. */
@Composable
fun TariffEditor(tariffs: List<TariffRule>, onChange: (List<TariffRule>) -> Unit) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    // Copies the list and replaces entry i, so every change reaches onChange as a new list.
    fun set(i: Int, t: TariffRule) = onChange(tariffs.toMutableList().also { it[i] = t })
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        tariffs.forEachIndexed { i, t ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(t.name, { set(i, t.copy(name = it)) }, Modifier.weight(1.4f), singleLine = true, label = { Text(s.nameLabel) })
                ClockField(t.startMin, Modifier.weight(1f)) { set(i, t.copy(startMin = it)) }
                ClockField(t.endMin, Modifier.weight(1f)) { set(i, t.copy(endMin = it)) }
                // A rate of 0 or less shows as an empty field, and text that does not parse is
                // stored as 0.
                OutlinedTextField(
                    if (t.rateHourly > 0) t.rateHourly.toString() else "",
                    { set(i, t.copy(rateHourly = parseMoney(it) ?: 0L)) },
                    Modifier.weight(1.2f), singleLine = true, label = { Text(s.perHour) },
                )
                // Removes the rule by position.
                IconButton({ onChange(tariffs.filterIndexed { j, _ -> j != i }) }) { Icon(Icons.Filled.Delete, s.delete, tint = c.over) }
            }
        }
        // A new rule applies to every day, and its other fields keep TariffRule's defaults.
        Button({ onChange(tariffs + TariffRule(days = ALL_DAYS)) }) { Text(s.add) }
    }
}

/** Minutes of the day edited as HH:MM; a text that does not parse keeps the old value. */
@Composable
private fun ClockField(minutes: Int, modifier: Modifier, onChange: (Int) -> Unit) {
    // Text is kept locally, so partial input such as "1" or "12:" stays on screen while it is
    // being typed. For example, 545 minutes starts as "09:05".
    var text by remember { mutableStateOf("%02d:%02d".format(minutes / 60, minutes % 60)) }
    var sent by remember { mutableStateOf(minutes) }
    // sent is the last value this field knows about. A different value coming in from the caller
    // replaces whatever is being typed with that value's HH:MM.
    if (minutes != sent) {
        sent = minutes
        text = "%02d:%02d".format(minutes / 60, minutes % 60)
    }
    OutlinedTextField(text, { v ->
        text = v
        // Hours are the text before the colon and minutes the text after it. Without a colon the
        // minutes are null, so nothing is sent.
        val h = v.substringBefore(':').toIntOrNull()
        val m = v.substringAfter(':', "").toIntOrNull()
        // Only 0–23 hours and 0–59 minutes are accepted. For example, "7:5" gives 425, while
        // "24:00" is kept as text and not sent.
        if (h != null && m != null && h in 0..23 && m in 0..59) {
            // sent is updated before onChange, so when the parent passes this same value back, the
            // text being typed is not reformatted.
            sent = h * 60 + m
            onChange(h * 60 + m)
        }
    }, modifier, singleLine = true)
}

/** Bits 1..7 (ISO Monday..Sunday) all set. */
private const val ALL_DAYS = 0b1111111
