/*
 * Shows a dialog that cannot be dismissed whenever the clock skew from ClockGuard is more than one
 * hour in either direction, and lets the user run a recheck through the API. The skew is read as
 * Compose state, so the dialog appears or goes away on its own as the skew value changes. The
 * recheck coroutine gets setters for the checking and stillWrong flags, which drive the spinner
 * and the failure notice. clockSkewText formats the skew for the dialog message.
 */
package uz.clubtime.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.ClockGuard
import uz.clubtime.data.remote.api.TimeClubApi
import kotlin.math.abs

/**
 * Watches the [ClockGuard] clock skew and, if the device clock is more than an hour out,
 * shows a notice asking the owner to fix the time, with an action to check again.
 */
@Composable
fun ClockGuardHost() {
    val s = LocalStrings.current
    val api = koinInject<TimeClubApi>()
    // Collecting the skew as state makes every new value recompose this host.
    val skew by ClockGuard.skewMs.collectAsState()
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    var stillWrong by remember { mutableStateOf(false) }
    // If the skew is null, the host renders nothing.
    val offset = skew ?: return
    // 3,600,000 ms is one hour, so a skew of exactly one hour either way still shows no dialog.
    if (abs(offset) <= 3_600_000L) return

    fun recheck() {
        // Stops a second recheck from starting while one is already running.
        if (checking) return
        checking = true
        // Clears the last failure notice, so it shows again only if this recheck sets it.
        stillWrong = false
        scope.launch {
            // recheckClock gets setter lambdas rather than the state holders, so it can change
            // both flags from inside the coroutine.
            recheckClock(api, { checking = it }, { stillWrong = it })
        }
    }

    AppDialog(
        title = s.clockWrongTitle,
        message = s.clockWrongBody(clockSkewText(offset, s)),
        icon = Icons.Filled.Schedule,
        accent = AppTheme.colors.over,
        actions = listOf(DialogAction(s.clockRecheck, style = DialogActionStyle.PRIMARY, onClick = ::recheck)),
        onDismiss = { /* not dismissible — the owner must fix the clock */ },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The spinner shows only while a recheck is running.
            if (checking) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = AppTheme.colors.accent,
                    strokeWidth = 2.dp,
                )
            }
            if (stillWrong) {
                Text(s.clockStillWrong, color = AppTheme.colors.over, style = AppTheme.type.caption)
            }
            Text(s.clockFixHint, color = AppTheme.colors.muted, style = AppTheme.type.caption)
        }
    }
}

/** Renders how far off the clock is in days, hours and minutes. */
internal fun clockSkewText(skewMs: Long, s: Strings): String {
    // The sign is dropped, so fast and slow clocks read the same. For example, -93,780,000 ms
    // gives 1563 minutes and 26 hours, which is 1 day, 2 hours and 3 minutes.
    val totalMinutes = abs(skewMs) / 60_000L
    val totalHours = totalMinutes / 60L
    val days = totalHours / 24L
    val hours = totalHours % 24L
    val minutes = totalMinutes % 60L
    return buildString {
        if (days > 0) append(s.planDays(days.toInt())).append(" ")
        // Hours are shown whenever days are, even when they are zero, so a skew of exactly two
        // days still shows 0 hours.
        if (hours > 0 || days > 0) append("$hours ${s.hoursShort} ")
        append("$minutes ${s.minutesShort}")
    }.trim()
}
