/*
 * Draws one tappable station row in the sheet that assigns a device to a station. It is a callable
 * object holding the filtered list, the id of the linked station, the palette, the device and two
 * callbacks. Each call with an index draws that station's type tile, its name and any status. A
 * tap passes the station id to onAssign and then runs onDismiss.
 */
package uz.clubtime.presentation.feature.settings.tuya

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.data.tuya.TuyaDevice
import uz.clubtime.domain.model.Station
import uz.clubtime.presentation.components.accentColor
import uz.clubtime.presentation.components.icon
import uz.clubtime.presentation.components.tint

/** A station row in the assign sheet: tinted type tile + name (+ warning if linked elsewhere). */
internal class StationAssignRow(
    private val filtered: List<Station>,
    private val linkedId: String?,
    private val colors: AppColorPalette,
    private val onAssign: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val device: TuyaDevice,
    private val strings: Strings,
) {
    /**
     * The index must be inside the bounds of filtered, because the row reads filtered[i] directly.
     * The scope parameter is not used in the body.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val st = filtered[i]
        // When linkedId is null, no station id matches it, so no row is highlighted.
        val isLink = st.id == linkedId
        val shape = RoundedCornerShape(Dimens.cardRadius)
        // One accent colour from the station type serves both the tile background (tint 16) and
        // the icon tint.
        val t = st.type.accentColor(colors)
        // The linked row gets an accent background and border instead of surface2 and hairline1. A
        // tap fires onAssign before onDismiss, even on the row that is already linked.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp)
                .clip(shape)
                .background(
                    if (isLink) colors.accent.tint(10) else colors.surface2,
                )
                .border(
                    1.dp,
                    if (isLink) colors.accent.tint(40) else colors.hairline1,
                    shape,
                )
                .clickable { onAssign(st.id); onDismiss() }
                .padding(horizontal = 13.dp, vertical = 8.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(t.tint(16)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(st.type.icon, null, Modifier.size(18.dp), tint = t)
            }
            // The weighted column takes the space left over, so the name and caption stay between
            // the tile and the trailing check icon.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(st.name, color = colors.text, maxLines = 1, style = AppTheme.type.bodyStrong)
                // The caption shows only when the station points at some other device. For
                // example, tuyaDeviceId "A" with device.id "B" shows it, while null or "B" does
                // not.
                if (st.tuyaDeviceId != null && st.tuyaDeviceId != device.id) {
                    Text(
                        strings.tuyaHasOtherDevice,
                        color = colors.approaching,
                        maxLines = 1,
                        style = AppTheme.type.caption,
                    )
                }
            }
            // The check icon appears only on the row whose id equals linkedId.
            if (isLink) {
                Icon(
                    Icons.Filled.CheckCircle, null,
                    Modifier.size(20.dp), tint = colors.accent,
                )
            }
        }
    }
}
