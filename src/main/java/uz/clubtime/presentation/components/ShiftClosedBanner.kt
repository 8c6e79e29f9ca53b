/*
 * Draws a full-width, rounded, tappable banner showing the localized shift-closed title and body
 * in the theme's approaching color, and calls onGoDashboard when tapped. Strings come from
 * localStrings and colors and text styles from AppTheme, and the banner keeps no state of its own.
 */
package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.PauseCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens

/**
 * Shift-closed banner.
 *
 * A dense informational banner with an `approaching` tint, a pause-circle
 * glyph, a bold single-line title and a body text, plus a trailing chevron.
 * The whole row is tappable and routes back to the dashboard via [onGoDashboard].
 */
@Composable
fun ShiftClosedBanner(
    onGoDashboard: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = localStrings.current
    val colors = AppTheme.colors
    // One shape is shared by clip and border, so the tinted fill, the click ripple and the outline
    // all follow the same 14dp corners.
    val shape = RoundedCornerShape(14.dp)

    // Modifier order matters: the outer horizontal padding sits outside the clipped, tinted and
    // clickable area, while the inner padding comes after clickable, so taps and ripples cover the
    // content padding too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.screenHPadding)
            .clip(shape)
            .background(colors.approaching.tint(0x0C))
            .border(1.dp, colors.approaching.tint(0x20), shape)
            .clickable(onClick = onGoDashboard)
            .padding(horizontal = 13.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both icons pass a null content description because they are decorative; the two texts
        // carry the meaning.
        Icon(
            imageVector = Icons.Filled.PauseCircleOutline,
            contentDescription = null,
            tint = colors.approaching,
            modifier = Modifier.size(20.dp),
        )
        // Weight makes the text column take all width left over after the two fixed 20dp icons,
        // keeping the chevron at the trailing edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title is held to one line, while the body below may wrap.
            Text(
                text = s.shiftClosedTitle,
                style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold),
                color = colors.approaching,
                maxLines = 1,
            )
            Text(
                text = s.shiftClosedBody,
                style = AppTheme.type.caption,
                color = colors.text2,
            )
        }
        // The auto-mirrored arrow flips in right-to-left layouts, so it always points toward the
        // trailing edge.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = colors.approaching,
            modifier = Modifier.size(20.dp),
        )
    }
}
