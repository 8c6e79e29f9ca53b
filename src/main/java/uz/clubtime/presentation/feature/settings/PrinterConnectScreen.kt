/*
 * Shows a screen for choosing a Bluetooth printer, split into devices the system has already
 * bonded and nearby unbonded devices found by a live scan. All Bluetooth work goes through the
 * injected PrinterBridge. A lifecycle observer re-reads whether Bluetooth is on at each start. A
 * DisposableEffect keyed on refreshKey, the permission and that flag reloads the bonded list and
 * runs discovery, stopping the scan when it is disposed. Tapping a discovered device sets
 * pairingAddr and asks the bridge to pair. That starts a polling effect, which selects the device
 * once it appears as bonded, or gives up and bumps refreshKey to rescan.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.print.PrinterBridge
import uz.clubtime.core.print.PrinterDevice
import uz.clubtime.core.print.rememberBluetoothPermission
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.presentation.components.tint

/**
 * Bluetooth printerni ulash ekrani:
 *  - "Juftlangan" — tizimda juftlangan (bonded) qurilmalardan bosib tanlash
 *  - "Mavjud" — atrofda topilgan, hali juftlanmagan qurilmaga bosilganda juftlash boshlanadi
 *
 * [selectedAddress] — hozir tanlangan printer manzili (yo'q bo'lsa null).
 */
@Composable
fun PrinterConnectScreen(
    selectedAddress: String?,
    onSelected: (PrinterDevice) -> Unit,
    onDismiss: () -> Unit,
) {
    val strings = localStrings.current
    val colors = AppTheme.colors
    val bridge = koinInject<PrinterBridge>()
    val perm = rememberBluetoothPermission()

    // paired is replaced as a whole on each refresh, while discovered is a snapshot list changed
    // in place by the discovery callback, so each added device triggers recomposition.
    var paired by remember { mutableStateOf<List<PrinterDevice>>(emptyList()) }
    val discovered = remember { mutableStateListOf<PrinterDevice>() }
    var scanning by remember { mutableStateOf(false) }
    // refreshKey is only ever incremented; its value means nothing beyond changing, which restarts
    // the scan effect below.
    var refreshKey by remember { mutableStateOf(0) }
    // pairingAddr holds the address of the one device being paired, or null; the click handler
    // ignores taps while it is set, so only one pairing runs at a time.
    var pairingAddr by remember { mutableStateOf<String?>(null) }

    // Bluetooth holatini har ON_START da qayta o'qiymiz — foydalanuvchi uni tizim sozlamalarida
    // yoqib/o'chirishi mumkin.
    var btOn by remember { mutableStateOf(bridge.isBluetoothOn()) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle so the observer moves with a new owner, and removed in onDispose so
    // it does not outlive this composable.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) btOn = bridge.isBluetoothOn()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Ruxsat berilgan va Bluetooth yoqilgan bo'lsa — juftlangan ro'yxat + atrofni skanerlash;
    // effekt tugaganda skanerlash to'xtatiladi.
    DisposableEffect(refreshKey, perm.granted, btOn) {
        // Clearing first means a restart from refresh, a permission change or Bluetooth turning
        // off never shows devices from the previous scan.
        discovered.clear()
        scanning = false
        if (perm.granted && btOn) {
            // The bonded list is loaded before discovery starts, so the onFound filter compares
            // against the current bonded devices.
            paired = bridge.bondedPrinters()
            scanning = true
            // startDiscovery returns a stop function that onDispose calls, so any key change or
            // leaving the screen halts the running scan before the next run begins.
            val stop = bridge.startDiscovery(
                onFound = { d ->
                    if (paired.none { it.address == d.address } && discovered.none { it.address == d.address }) {
                        discovered.add(d)
                    }
                },
                onDone = { scanning = false },
            )
            onDispose { stop() }
        } else {
            // Without permission or Bluetooth there is nothing to list; DisposableEffect still
            // needs an onDispose result, so an empty one is returned.
            paired = emptyList()
            onDispose { }
        }
    }

    // Juftlash boshlangan bo'lsa — qurilma juftlanganlar ro'yxatida paydo bo'lguncha har soniyada
    // tekshiramiz (ko'pi bilan 25 marta); topilsa — tanlanadi.
    LaunchedEffect(pairingAddr) {
        // Keyed on pairingAddr, so setting an address starts the poll and a null value makes a
        // restarted effect return at once.
        val addr = pairingAddr ?: return@LaunchedEffect
        // The delay comes before each check, so the first look is one second after pairing starts
        // and the last about 25 seconds in.
        repeat(25) {
            delay(1_000)
            // The bonded list is queried fresh on every tick and matched by address; a match
            // clears the pairing state and hands the device to the caller.
            bridge.bondedPrinters().firstOrNull { it.address == addr }?.let { d ->
                pairingAddr = null
                onSelected(d)
                return@LaunchedEffect
            }
        }
        // Vaqt tugadi — holatni tiklab, ro'yxatni yangilaymiz
        pairingAddr = null
        // Bumping refreshKey reruns the scan effect, which reloads the bonded list, so a device
        // that bonded just after the last check still shows up under paired.
        refreshKey++
    }

    SubScreenScaffold(strings.printerSelect, onDismiss, false) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Holat + qayta skanerlash
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner and its label appear only while a discovery run is active.
                if (scanning) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = colors.accent,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.size(8.dp))
                    Text(
                        text = strings.printerScanning,
                        color = colors.muted,
                        style = AppTheme.type.caption.copy(fontSize = 12.sp),
                    )
                }
                // The weighted spacer keeps the refresh button at the right edge whether or not
                // the spinner is shown.
                Spacer(Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(colors.accent.tint(14))
                        .clickable { if (!perm.granted) perm.request() else refreshKey++ },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Refresh,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = colors.accent,
                    )
                }
            }

            when {
                // Permission is checked before the Bluetooth state, so a missing permission shows
                // the grant card even when Bluetooth is also off.
                !perm.granted -> InfoCard(
                    colors = colors,
                    icon = Icons.Filled.Bluetooth,
                    text = strings.printerGrantPerm,
                    onClick = { perm.request() },
                )
                // After returning from the system settings, the ON_START observer re-reads btOn,
                // and the new value restarts the scan effect.
                !btOn -> InfoCard(
                    colors = colors,
                    icon = Icons.Filled.Bluetooth,
                    text = strings.printerEnableBt,
                    onClick = bridge::openBluetoothSettings,
                )
                else -> {
                    // ---- Juftlangan (tizimda) ----
                    ConnectSectionLabel(strings.printerPaired)
                    if (paired.isEmpty()) {
                        EmptyLine(colors, strings.printerNoneFound)
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            paired.forEach { d ->
                                DeviceRow(colors, d, selected = d.address == selectedAddress, pairing = false) {
                                    onSelected(d)
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(4.dp))

                    // ---- Mavjud (atrofda topilgan, hali juftlanmagan) ----
                    ConnectSectionLabel(strings.printerAvailable)
                    if (discovered.isEmpty()) {
                        // While discovery runs, an empty section says scanning; once it ends with
                        // no results it says none found.
                        EmptyLine(
                            colors,
                            if (scanning) strings.printerScanning else strings.printerNoneFound,
                        )
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            discovered.forEach { d ->
                                DeviceRow(
                                    colors, d,
                                    selected = false,
                                    pairing = d.address == pairingAddr,
                                ) {
                                    // Taps are ignored while any pairing is pending; pairingAddr
                                    // is set before pair() so the row shows its spinner and the
                                    // polling effect starts.
                                    if (pairingAddr == null) {
                                        pairingAddr = d.address
                                        bridge.pair(d.address)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Section heading in muted bold text, indented 4dp to line up with EmptyLine.
 */
@Composable
private fun ConnectSectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 4.dp),
        color = AppTheme.colors.muted,
        style = AppTheme.type.body.copy(fontSize = 13.sp, fontWeight = FontWeight.Bold),
    )
}

/**
 * Placeholder text shown in place of a device list when a section has no entries.
 */
@Composable
private fun EmptyLine(colors: AppColorPalette, text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 2.dp),
        color = colors.muted,
        style = AppTheme.type.body.copy(fontSize = 13.sp),
    )
}

/** Bitta printer qatori — nom + manzil; tanlangan bo'lsa belgi, juftlanayotgan bo'lsa spinner. */
@Composable
private fun DeviceRow(
    colors: AppColorPalette,
    d: PrinterDevice,
    selected: Boolean,
    pairing: Boolean,
    onClick: () -> Unit,
) {
    val strings = localStrings.current
    // A selected row gets a tinted background and a thicker accent border, and clicks are disabled
    // while this row is pairing, so it cannot be tapped twice.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) colors.accent.tint(12) else colors.surface)
            .border(
                width = if (selected) 1.5.dp else 1.dp,
                color = if (selected) colors.accent else colors.hairline1,
                shape = RoundedCornerShape(14.dp),
            )
            .clickable(enabled = !pairing, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.accent.tint(12)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Print,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.accent,
            )
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text = d.name, color = colors.text, style = AppTheme.type.bodyStrong)
            // While pairing, the subtitle replaces the device address with the pairing text in the
            // accent color.
            Text(
                text = if (pairing) strings.printerPairing else d.address,
                color = if (pairing) colors.accent else colors.muted,
                style = AppTheme.type.caption.copy(fontSize = 11.sp),
            )
        }
        when {
            // Pairing takes precedence over selected, though discovered rows are never selected
            // and bonded rows are never pairing.
            pairing -> CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = colors.accent,
                strokeWidth = 2.dp,
            )
            selected -> Icon(
                Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.accent,
            )
            else -> Unit
        }
    }
}

/**
 * Notice card whose onClick is nullable; the clickable modifier is added only for a non-null
 * handler, so null gives a card that does not respond to taps.
 */
@Composable
private fun InfoCard(
    colors: AppColorPalette,
    icon: ImageVector,
    text: String,
    onClick: (() -> Unit)?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.surface)
            .border(1.dp, colors.hairline1, RoundedCornerShape(14.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = colors.accent)
        Text(text = text, modifier = Modifier.weight(1f), color = colors.text, style = AppTheme.type.body)
    }
}
