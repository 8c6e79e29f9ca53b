/*
 * Provides the two observer-mode composables: a slim tappable banner strip and a bottom sheet that
 * offers to take control. The banner shows the localized observer-mode label with an eye icon and
 * a chevron, and reports taps through onClick. The sheet picks a status line from staleSelf and
 * controllerName, explains the mode, and exposes take-control and cancel buttons that invoke the
 * supplied callbacks. Both read text from LocalStrings and colors from AppTheme.
 */
package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme

@Composable
fun ObserverBanner(
    controllerName: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    // The Column stacks the tappable row above a 1dp hairline divider that separates the banner
    // from the content beneath it.
    Column(modifier = modifier.fillMaxWidth()) {
        // Background comes before clickable so the ripple draws over the surface color. Clickable
        // comes before padding so the whole strip, including its 14dp by 6dp margins, responds to
        // taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(c.surface)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The content description is null because the icon is decorative, and the label text
            // beside it carries the meaning.
            Icon(
                Icons.Default.Visibility,
                null,
                Modifier.size(14.dp),
                tint = c.muted,
            )
            // weight(1f) takes all leftover width, which pushes the chevron Text to the right edge
            // of the row.
            Text(
                s.observerMode,
                modifier = Modifier.weight(1f),
                color = c.text2,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
            Text("›", color = c.muted, fontSize = 14.sp)
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(c.hairline1)
        )
    }
}

@Composable
fun ObserverSheet(
    controllerName: String?,
    onTakeControl: () -> Unit,
    onDismiss: () -> Unit,
    staleSelf: Boolean = false,
) {
    val s = LocalStrings.current
    val c = AppTheme.colors

    // The sheet title uses the same observerMode string as the banner, and onDismiss is passed
    // straight through to AppBottomSheet.
    AppBottomSheet(title = s.observerMode, onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The branch order matters: staleSelf wins even when a name is known. For example,
            // staleSelf = true with controllerName = "Tablet" still shows controlledByOldDevice.
            // The generic controlledByOther text appears only when staleSelf is false and
            // controllerName is null.
            val name = when {
                staleSelf -> s.controlledByOldDevice
                controllerName != null -> s.controlledBy(controllerName)
                else -> s.controlledByOther
            }
            Text(
                name,
                color = c.text,
                style = AppTheme.type.body.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            )
            Text(
                s.observerExplain,
                color = c.text2,
                style = AppTheme.type.body
            )

            // Clip comes before background and clickable so both the fill and the ripple follow
            // the 13dp corners. heightIn sets a 48dp minimum while letting the button grow for
            // larger text.
            Box(
                Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(c.accent)
                    .clickable(onClick = onTakeControl),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    s.takeControl,
                    color = c.onButton,
                    style = AppTheme.type.body.copy(fontWeight = FontWeight.Bold)
                )
            }

            // The cancel button reuses onDismiss, so tapping it acts the same as dismissing the
            // sheet.
            Box(
                Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(RoundedCornerShape(13.dp))
                    .background(c.surface2).clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    s.cancel,
                    color = c.text,
                    style = AppTheme.type.body.copy(fontWeight = FontWeight.SemiBold)
                )
            }
        }
    }
}
