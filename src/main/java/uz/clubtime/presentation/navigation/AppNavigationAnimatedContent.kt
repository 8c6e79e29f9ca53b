/*
 * Draws the app's bottom tab bar from the visible tabs and highlights the one held in currentTab.
 * A click either trims the tapped tab's own back stack in tabStacks down to its first entry, or
 * passes tabSwitched, currentTab and the new tab to goTab. All navigation state is owned by the
 * caller and is only changed here. Each tab item is also registered as an onboarding coach target
 * through coachTarget.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation3.runtime.NavKey
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.presentation.feature.onboarding.coachTarget
import uz.clubtime.presentation.feature.onboarding.tabTarget

// Bottom tab bar: a 1dp hairline on top, then the tab row padded above the navigation bar.
@Composable
internal fun AnimatedVisibilityScope.AppBottomBar(
    visibleTabs: List<BottomTab>,
    tabStacks: Map<BottomTab, SnapshotStateList<NavKey>>,
    currentTab: MutableState<BottomTab>,
    tabSwitched: MutableState<Boolean>,
    s: Strings,
) {
    // The theme colors are read once into a short local and reused by the divider, the row and
    // every tab item.
    val c = AppTheme.colors
    Column {
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(c.hairline1))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(c.surface)
                .navigationBarsPadding()
                .padding(start = 8.dp, top = 9.dp, end = 8.dp, bottom = 13.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tabs are laid out in the order of visibleTabs, and weight(1f) gives each one an
            // equal share of the row's width.
            visibleTabs.forEach { tab ->
                val selected = tab == currentTab.value
                // Keying remember on tab and tabStacks keeps the same lambda across
                // recompositions. currentTab.value is read inside the lambda, so the check uses
                // the value at click time rather than one captured during composition.
                val onTabClick: () -> Unit = remember(tab, tabStacks) {
                    {
                        if (tab == currentTab.value) {
                            // Re-tapping the active tab returns to that tab's root.
                            val stack = tabStacks.getValue(tab)
                            // Entries are removed from the end until one remains, which keeps
                            // index 0 as the root. For example, a stack of 4 loses 3 entries,
                            // while an empty or single-entry stack is left unchanged.
                            while (stack.size > 1) stack.removeAt(stack.lastIndex)
                        } else {
                            goTab(tabSwitched, currentTab, tab)
                        }
                    }
                }
                // Clipping comes before background and clickable, so both the selected fill and
                // the touch feedback follow the 12dp rounded shape.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .coachTarget(tabTarget(tab))
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (selected) c.surface2 else Color.Transparent)
                        .clickable(onClick = onTabClick)
                        .padding(vertical = 5.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        imageVector = tab.icon,
                        contentDescription = tabLabel(tab, s),
                        modifier = Modifier.size(22.dp),
                        tint = if (selected) c.text else c.muted,
                    )
                    // A single line with an ellipsis keeps long translated labels from making the
                    // bar taller.
                    Text(
                        text = tabLabel(tab, s),
                        color = if (selected) c.text else c.muted,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = AppTheme.type.caption.copy(
                            fontSize = 10.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        ),
                    )
                }
            }
        }
    }
}
