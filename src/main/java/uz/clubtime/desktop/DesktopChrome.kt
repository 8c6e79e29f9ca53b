package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import org.koin.compose.koinInject

import uz.clubtime.core.connectivity.ConnectivityMonitor
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.ClubRole
import uz.clubtime.core.util.appVersionName
import uz.clubtime.core.util.rememberNow
import uz.clubtime.data.update.UpdateChecker
import uz.clubtime.presentation.components.BrandLogo
import uz.clubtime.presentation.components.LocalDeskSheetHosted
import uz.clubtime.presentation.components.LocalFullScreenOverlayCount
import uz.clubtime.presentation.components.LocalSnackbarController
import uz.clubtime.presentation.components.DeskCompactWidth
import uz.clubtime.presentation.feature.onboarding.coachTarget
import uz.clubtime.presentation.feature.onboarding.tabTarget
import uz.clubtime.presentation.feature.shift.ShiftManager
import uz.clubtime.presentation.navigation.BottomTab

/** Fixed left-rail width. */
public val SideRailWidth: Dp = 208.dp

/** Fixed width of the middle "glance" detail column. */
public val DetailPanelWidth: Dp = 400.dp

/**
 * Reserved vertical strip at the top of the window on macOS, where the
 * native title-bar controls sit over the chrome.
 *
 * `0.dp` on non-macOS so other desks keep their full content area. The
 * rail and the top status bar pad their content down by this inset.
 */
public val DeskMacTopInset: Dp =
    if ((System.getProperty("os.name")?.lowercase() ?: "").contains("mac")) 24.dp else 0.dp

/**
 * Persistent left navigation rail for the desk: brand logo, one cell per
 * tab and the app version at the bottom.
 *
 * Each tab cell is tagged with [tabTarget] so the onboarding coach marks
 * can highlight the matching nav cell.
 */
@Composable
public fun SideRail(
    current: BottomTab,
    onSelect: (BottomTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = AppTheme.colors
    Column(
        modifier = modifier
            .width(SideRailWidth)
            .fillMaxHeight()
            .background(c.surface)
            // Keep rail content out of the macOS title-bar band.
            .padding(top = DeskMacTopInset)
            .padding(horizontal = 10.dp, vertical = 14.dp),
    ) {
        BrandLogo(modifier = Modifier.padding(start = 8.dp, top = 2.dp, bottom = 18.dp), logoSize = 30, wordmarkSize = 17)
        // MANAGER has no desk reports - hide that rail entry.
        val isManager = ClubRole.isManager()
        // BottomTab.entries sets the rail order; a manager loses only the REPORTS cell, and every
        // other role sees all tabs.
        BottomTab.entries.filter { !(isManager && it == BottomTab.REPORTS) }.forEach { tab ->
            val selected = tab == current
            // Full-width cells with icon + label; the selected cell gets a
            // `surface2` fill and full `text` color.
            val cellMod = Modifier
                .fillMaxWidth()
                .coachTarget(tabTarget(tab))
                .clip(RoundedCornerShape(10.dp))
                .background(if (selected) c.surface2 else Color.Transparent)
            Row(
                modifier = cellMod
                    .clickable { onSelect(tab) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(
                    imageVector = tab.icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (selected) c.text else c.muted,
                )
                // `cardTitle` at 14sp, Bold only when selected, one line with
                // an ellipsis.
                Text(
                    text = tabTitle(tab),
                    color = if (selected) c.text else c.muted,
                    style = AppTheme.type.cardTitle.copy(
                        fontSize = 14.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(2.dp))
        }
        // Pins the version text to the bottom, however many tabs the rail shows.
        Spacer(Modifier.weight(1f))
        // App version, bottom-left; a click checks for an update.
        val s = LocalStrings.current
        val snackbar = LocalSnackbarController.current
        val updateChecker = koinInject<UpdateChecker>()
        val scope = rememberCoroutineScope()
        val checkingUpdate = remember { mutableStateOf(false) }
        Text(
            "v${appVersionName()}",
            color = c.muted,
            style = AppTheme.type.microLabel,
            modifier = Modifier.padding(start = 12.dp, bottom = 2.dp).clickable(enabled = !checkingUpdate.value) {
                checkingUpdate.value = true
                scope.launch { checkManualUpdate(snackbar, s, updateChecker, checkingUpdate) }
            },
        )
    }
}

/**
 * Exhaustive over BottomTab, so adding a tab fails to compile until it gets a title string here.
 */
@Composable
private fun tabTitle(tab: BottomTab): String {
    val s = LocalStrings.current
    return when (tab) {
        BottomTab.DASHBOARD -> s.navDashboard
        BottomTab.STATIONS -> s.navStations
        BottomTab.BAR -> s.navBar
        BottomTab.REPORTS -> s.navReports
        BottomTab.SETTINGS -> s.navSettings
    }
}

/**
 * Compact status bar pinned to the top of the app content area - shift state,
 * the branch name on branch desks, an offline warning and the current time.
 */
@Composable
public fun TopStatusBar(modifier: Modifier = Modifier) {
    val c = AppTheme.colors
    val s = LocalStrings.current
    val shift: ShiftManager = koinInject()
    val startedAt by shift.startedAt.collectAsState()
    val monitor: ConnectivityMonitor = koinInject()
    // Starts as connected, so the offline warning stays hidden until the monitor emits false.
    val connected by monitor.observe().collectAsState(initial = true)
    val now by rememberNow()
    // Converted on every tick of rememberNow in the system default zone, so the clock follows
    // local time changes.
    val clock = now.toLocalDateTime(TimeZone.currentSystemDefault())
    Row(
        modifier = modifier
            .fillMaxWidth()
            // On macOS the bar grows by [DeskMacTopInset] so its 44 dp content
            // band stays below the native title-bar controls.
            .height(44.dp + DeskMacTopInset)
            .background(c.surface)
            .padding(top = DeskMacTopInset)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Shift chip, left — a colored dot + the shift state and its start time.
        val open = startedAt != null
        val chipAccent = if (open) c.free else c.muted
        Box(
            Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(chipAccent),
        )
        // Empty when no shift is open, so the closed title shows no start time; an open shift adds
        // " · HH:MM" in the system time zone, e.g. 9:05 gives " · 09:05".
        val startedAtLabel = startedAt
            ?.toLocalDateTime(TimeZone.currentSystemDefault())
            ?.let { " · ${it.hour.two()}:${it.minute.two()}" }
            .orEmpty()
        Text(
            text = (if (open) s.shiftOpen else s.shiftClosedTitle) + startedAtLabel,
            color = if (open) c.text2 else c.muted,
            style = AppTheme.type.microLabel.copy(fontSize = 11.sp, letterSpacing = 0.3.sp),
            maxLines = 1,
        )
        // Branch name, inline with the shift chip - only on a BRANCH desk.
        val branch = ClubRole.branchName?.takeIf { ClubRole.isBranch() }
        if (branch != null) {
            Text(
                "·",
                color = c.muted,
                style = AppTheme.type.microLabel.copy(fontSize = 11.sp),
            )
            Icon(
                imageVector = Icons.Filled.Store,
                contentDescription = null,
                tint = c.accent,
                modifier = Modifier.size(13.dp),
            )
            Text(
                text = branch,
                color = c.text,
                style = AppTheme.type.microLabel.copy(fontSize = 11.sp, letterSpacing = 0.3.sp),
                maxLines = 1,
            )
        }
        // Pushes the offline warning and clock to the right edge, whatever the width of the shift
        // and branch text.
        Spacer(Modifier.weight(1f))
        // Compact offline warning: just the icon + one word in `c.over`.
        if (!connected) {
            Icon(
                imageVector = Icons.Filled.WifiOff,
                contentDescription = null,
                tint = c.over,
                modifier = Modifier.size(13.dp),
            )
            Text(
                text = s.syncOffline,
                color = c.over,
                style = AppTheme.type.microLabel.copy(fontSize = 11.sp),
                maxLines = 1,
            )
        }
        // Clock, right — 14 sp bold.
        Text(
            text = "${clock.hour.two()}:${clock.minute.two()}",
            color = c.text,
            style = AppTheme.type.cardTitle.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold),
        )
    }
}

/**
 * Left-pads to two digits, e.g. 7 gives "07"; values of 10 and up are unchanged.
 */
private fun Int.two(): String = toString().padStart(2, '0')

/**
 * Content-column viewport for desk pages: fills the available space, capped
 * at [maxWidth] (by default
 * [`uz.clubtime.presentation.components.DeskCompactWidth`]).
 */
@Composable
public fun DeskPage(maxWidth: Dp = DeskCompactWidth, content: @Composable () -> Unit) {
    // `Alignment.TopCenter` centers the width-capped column horizontally.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // fillMaxSize runs after the width cap, so the column fills the height while staying no
        // wider than maxWidth.
        Box(Modifier.widthIn(max = maxWidth).fillMaxSize()) { content() }
    }
}

/**
 * Desk counterpart of [`uz.clubtime.presentation.components.FullScreenOverlay`].
 *
 * It reads the app-wide [LocalFullScreenOverlayCount] and, while an overlay is
 * open, paints a dark scrim that swallows clicks. The content is laid out in
 * the desk page column and marked with [LocalDeskSheetHosted].
 */
@Composable
public fun DeskOverlayHost(content: @Composable () -> Unit) {
    // A missing overlay-count provider reads as zero, so the desk then never shows the scrim; any
    // count above zero counts as open.
    val open = (LocalFullScreenOverlayCount.current?.value ?: 0) > 0
    Box(Modifier.fillMaxSize()) {
        if (open) {
            // The scrim's clickable gets its own interaction source and no indication, so it
            // swallows taps behind the overlay without any ripple or highlight.
            val consume = remember { MutableInteractionSource() }
            // Drawn before the content box, so it sits underneath the overlay content and covers
            // only what lies behind it.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.62f))
                    .clickable(
                        interactionSource = consume,
                        indication = null,
                        onClick = {},
                    ),
            )
        }

        Box(
            // Match the regular desk page viewport width.
            Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = DeskCompactWidth)
                .fillMaxSize(),
        ) {
            // Content placed here is marked as desk-hosted, so sheets can tell they are laid out
            // inside the desk column rather than full screen.
            CompositionLocalProvider(LocalDeskSheetHosted provides true) {
                content()
            }
        }
    }
}

/**
 * Quiet placeholder for the "glance" detail column when nothing is
 * selected: a grid glyph + one centered line of text. Static, no animation.
 */
@Composable
public fun StationDetailEmptyHint(modifier: Modifier = Modifier) {
    val c = AppTheme.colors
    val s = LocalStrings.current
    Column(
        modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Filled.GridView,
            contentDescription = null,
            tint = c.muted,
            modifier = Modifier.size(30.dp),
        )
        Spacer(Modifier.height(12.dp))
        Text(
            s.deskSelectStation,
            color = c.muted,
            style = AppTheme.type.microLabel.copy(fontSize = 12.sp, letterSpacing = 0.2.sp),
            textAlign = TextAlign.Center,
        )
    }
}
