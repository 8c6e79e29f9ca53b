/*
 * Renders one row of the device-picker list for the row's index, drawing the device from the
 * shared devices list and comparing it with currentDeviceId and with the stations held in state.
 * The list builder calls the instance like a function with the item scope and an index. A tap
 * first calls onPick with the device id and then onDismiss, so the picker closes right after the
 * choice is sent. The row reads state.value while composing, so a change to the stations list
 * recomposes rows that are already on screen.
 */
package uz.clubtime.presentation.feature.stations

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.data.tuya.TuyaDevice
import uz.clubtime.presentation.components.tint

/** One Tuya device row. The [onPick] + [onDismiss] click handler lives in its own
 *  [remember], keyed on [onPick], the device and [onDismiss].
 *  Highlights the currently-linked device, shows an online/offline status dot, and —
 *  when the device is already linked to a different station — that station's name. */
private class TuyaDeviceItem(
    private val devices: List<TuyaDevice>,
    private val currentDeviceId: String,
    private val colors: AppColorPalette,
    private val onPick: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val strings: Strings,
    private val state: State<StationTypesState>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within devices, or the lookup throws, so the caller has to size the
        // list from the same devices list.
        val device = devices[index]
        val isLinked = device.id == currentDeviceId
        // The device is one of the keys, so a new device object at this index rebuilds the lambda
        // instead of reusing one that would pick an old id. onPick runs before onDismiss, so the
        // pick is sent before the picker closes.
        val onClick = remember(onPick, device, onDismiss) {
            {
                onPick(device.id)
                onDismiss()
            }
        }
        // This is skipped for the current device. If several stations share this tuyaDeviceId,
        // firstOrNull names only the first one in the stations list.
        val linkedElsewhere = if (device.id != currentDeviceId) {
            state.value.stations.firstOrNull { it.tuyaDeviceId == device.id }
        } else null
        // Modifier order matters here. clip comes before background so the fill keeps the rounded
        // corners. clickable comes before padding so the padded edge is also tappable.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clip(RoundedCornerShape(Dimens.cardRadius))
                .background(
                    if (isLinked) {
                        colors.accent.tint(10)
                    } else {
                        colors.surface2
                    }
                )
                .border(
                    1.dp,
                    if (isLinked) {
                        colors.accent.tint(40)
                    } else {
                        colors.hairline1
                    },
                    RoundedCornerShape(Dimens.cardRadius)
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 13.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.approaching.tint(14)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.Lightbulb,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.approaching
                )
            }
            // weight(1f) gives the name column all the width left over, which keeps the status
            // pill and check icon on the right edge. Long text is cut to one line.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                Text(
                    text = device.name,
                    style = AppTheme.type.bodyStrong,
                    color = colors.text,
                    maxLines = 1
                )
                // The linked-station caption takes the place of the device id. For a station named
                // "Bay 2", the caption is the tuyaLinkedSection string followed by ": Bay 2".
                if (linkedElsewhere != null) {
                    Text(
                        text = strings.tuyaLinkedSection +
                                ": " + linkedElsewhere.name,
                        style = AppTheme.type.caption,
                        color = colors.approaching,
                        maxLines = 1
                    )
                } else {
                    Text(
                        text = device.id,
                        style = AppTheme.type.mono
                            .copy(fontSize = 11.sp),
                        color = colors.muted,
                        maxLines = 1
                    )
                }
            }
            // Online / offline status pill
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // The dot and the label below use the same online/offline colour pair, so they
                // always agree.
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(
                            if (device.online) {
                                colors.free
                            } else {
                                colors.over
                            }
                        )
                )
                Text(
                    text = if (device.online) {
                        strings.tuyaOnline
                    } else {
                        strings.tuyaOffline
                    },
                    style = AppTheme.type.caption,
                    color = if (device.online) {
                        colors.free
                    } else {
                        colors.over
                    }
                )
            }
            // Only the row whose id equals currentDeviceId gets the trailing check. Other rows end
            // at the status pill.
            if (isLinked) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.accent
                )
            }
        }
    }
}
