/*
 * Renders one lazy-list row that clears a device link: tapping it passes null to the pick callback
 * and then dismisses the picker. The class holds the palette, strings and both callbacks, so a
 * list can call `invoke` with its item scope.
 */
package uz.clubtime.presentation.feature.stations

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.presentation.components.tint

private class TuyaDevicePickerUnlinkItem(
    private val colors: AppColorPalette,
    private val onPick: (String?) -> Unit,
    private val onDismiss: () -> Unit,
    private val s: Strings,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            // Clipping comes before the background and the click handler, so the fill and the
            // touch ripple stay inside the rounded corners. The border uses the same radius to
            // trace that outline. A tap calls onPick(null) before onDismiss, so the choice is
            // delivered before the picker closes.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .clip(RoundedCornerShape(Dimens.cardRadius))
                    .background(colors.over.tint(8))
                    .border(1.dp, colors.over.tint(26), RoundedCornerShape(Dimens.cardRadius))
                    .clickable { onPick(null); onDismiss() }
                    .padding(horizontal = 13.dp),
                horizontalArrangement = Arrangement.spacedBy(11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The content description is null because the text beside the icon carries the
                // label for accessibility.
                Icon(Icons.Filled.LinkOff, null, Modifier.size(18.dp), colors.over)
                // The body style is kept but its weight is overridden to SemiBold.
                Text(s.tuyaUnlink, color = colors.over, style = AppTheme.type.bodyStrong.copy(fontWeight = FontWeight.SemiBold))
            }
        }
    }
}
