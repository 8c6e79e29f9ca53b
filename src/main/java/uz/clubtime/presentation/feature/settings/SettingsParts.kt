/*
 * Small stateless composables shared by the settings screens: rows, dividers, club and
 * subscription cards, a sub-page scaffold, crop tools and the main button. Each takes ready values
 * and callbacks and reads colours and type from AppTheme on every call. None of them holds
 * remembered state.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.data.billing.SubState
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.components.tint

/** Profile row: icon, [label] above its [value]; tapping edits it. */
@Composable
internal fun InfoRow(icon: ImageVector, label: String, value: String, onClick: () -> Unit) {
    val c = AppTheme.colors
    // The row is clipped before clickable, so the ripple keeps the rounded corners.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = c.muted)
        Column(Modifier.weight(1f)) {
            Text(label, color = c.muted, style = AppTheme.type.caption)
            // The value is cut to one line with an ellipsis, so a long name does not grow the row.
            Text(value, color = c.text, style = AppTheme.type.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A linked sign-in account: provider [label] and the account it names. */
@Composable
internal fun AccountRow(onClick: () -> Unit, label: String, value: String) {
    val c = AppTheme.colors
    // The label takes the remaining width, which pushes the value to the right edge.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = c.text2, style = AppTheme.type.body, modifier = Modifier.weight(1f))
        Text(value, color = c.text, style = AppTheme.type.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Hairline between rows of one group. */
@Composable
internal fun GroupDivider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(AppTheme.colors.hairline1))
}

/** "My club" card of a manager: the club and its owner. */
@Composable
internal fun ManagerClubCard(clubName: String, ownerName: String?) {
    val c = AppTheme.colors
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Dimens.cardRadius)).background(c.surface).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(Icons.Filled.Store, null, Modifier.size(26.dp), tint = c.accent)
        Column {
            // A blank club name shows a dash. The owner line appears only when the name is
            // non-blank.
            Text(clubName.ifBlank { "—" }, color = c.text, style = AppTheme.type.cardTitle)
            ownerName?.takeIf { it.isNotBlank() }?.let { Text(it, color = c.muted, style = AppTheme.type.caption) }
        }
    }
}

/** Subscription status: plan name and its end date (or lifetime); tapping opens the plans. */
@Composable
internal fun SubscriptionCard(subState: SubState, onOpenPaywall: () -> Unit) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val active = subState.isPaidActive
    // The date line is built in order: the lifetime label; otherwise expiresAt, read as epoch
    // milliseconds, shown as a day-month text plus the year in the device time zone. A value of
    // zero or less gives an empty string, and that line is then hidden.
    val until = when {
        subState.isLifetime -> s.planLifetime
        subState.expiresAt > 0 -> Instant.fromEpochMilliseconds(subState.expiresAt)
            .toLocalDateTime(TimeZone.currentSystemDefault()).date.let { s.dayMonth(it.dayOfMonth, it.monthNumber) + " " + it.year }
        else -> ""
    }
    // Only an active paid subscription gets the accent tint and accent icon; any other state stays
    // on the plain surface.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Dimens.cardRadius))
            .background(if (active) c.accent.tint(14) else c.surface)
            .clickable(onClick = onOpenPaywall).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(Icons.Filled.WorkspacePremium, null, Modifier.size(26.dp), tint = if (active) c.accent else c.muted)
        Column(Modifier.weight(1f)) {
            Text(s.subscription, color = c.muted, style = AppTheme.type.caption)
            Text(
                when {
                    !subState.canWrite() -> s.subExpiredTitle
                    subState.isTrial -> s.trial
                    else -> subState.planName ?: s.noPlan
                },
                color = c.text, style = AppTheme.type.cardTitle,
            )
            if (until.isNotEmpty()) Text(until, color = c.text2, style = AppTheme.type.caption)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = c.muted)
    }
}

/** Management row in the [accent] colour (e.g. "My cards" on the payment history). */
@Composable
internal fun ManageActionRow(icon: ImageVector, label: String, accent: Color, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(RoundedCornerShape(14.dp)).background(accent.tint(12))
            .clickable(onClick = onClick).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = accent)
        Text(label, color = accent, style = AppTheme.type.bodyStrong, modifier = Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = accent)
    }
}

/** Full-screen settings page with a back header; [scrollable] false when the content scrolls itself. */
@Composable
internal fun SubScreenScaffold(title: String, onBack: () -> Unit, scrollable: Boolean, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(AppTheme.colors.bg)) {
        FullScreenHeader(title, onBack)
        // weight(1f) fills the height under the header. Content that scrolls itself should pass
        // false, because a verticalScroll around a lazy list gives that list unbounded height.
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(horizontal = Dimens.screenHPadding).padding(bottom = 16.dp),
            content = content,
        )
    }
}

/** Round tool button under the avatar crop (rotate, reset). */
@Composable
internal fun CropTool(icon: ImageVector, label: String, onClick: () -> Unit) {
    val c = AppTheme.colors
    // The row is clipped before the background and click, so both follow the rounded shape.
    Row(
        Modifier.clip(RoundedCornerShape(20.dp)).background(c.surface2).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = c.text)
        Text(label, color = c.text, style = AppTheme.type.caption)
    }
}

/** Full-width main action. */
@Composable
internal fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val c = AppTheme.colors
    // When disabled, the button uses the surface2 background and muted text and turns off clicks,
    // so taps do nothing.
    Box(
        modifier.fillMaxWidth().heightIn(min = Dimens.buttonMinHeight).clip(RoundedCornerShape(14.dp))
            .background(if (enabled) c.accent else c.surface2).clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) c.onButton else c.muted, style = AppTheme.type.bodyStrong)
    }
}
