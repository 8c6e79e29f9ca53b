/*
 * Shows the first-run feature intro as a horizontal pager of three pages, built from the current
 * strings and theme colours. The pager state's current page drives three things: the dot
 * indicator, the bottom button's label, and whether that button scrolls onward or calls
 * onGetStarted. Skip is always shown and calls onFinish from any page. Each page draws its scene
 * through IconScene with the same accent used for its title.
 */
package uz.clubtime.presentation.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.presentation.components.tint

/** Scene of an intro page: the feature's icon on a glow of its accent. */
@Composable
private fun IconScene(icon: ImageVector, accent: Color) {
    // Two nested circles, 180 dp and 110 dp, filled with the accent at tint levels 16 and 30, with
    // a 56 dp icon in the accent at the centre.
    Box(Modifier.size(180.dp).clip(CircleShape).background(accent.tint(16)), contentAlignment = Alignment.Center) {
        Box(Modifier.size(110.dp).clip(CircleShape).background(accent.tint(30)), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(56.dp), tint = accent)
        }
    }
}

/**
 * Feature intro for a new user: a pager of pages (tables, bar, reports). Skip ends the
 * onboarding ([onFinish]); the last page's button goes on to the guided tour ([onGetStarted]).
 */
@Composable
fun OnboardingIntro(onFinish: () -> Unit, onGetStarted: () -> Unit) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    // The page list is rebuilt on each composition, so a change of language or theme shows up
    // straight away. Each page uses one accent for its scene and title.
    val pages = listOf(
        IntroPage(c.free, s.navStations, s.tourTables) { IconScene(Icons.Filled.GridView, c.free) },
        IntroPage(c.approaching, s.navBar, s.tourBar) { IconScene(Icons.Filled.LocalBar, c.approaching) },
        IntroPage(c.accent, s.navReports, s.tourReports) { IconScene(Icons.Filled.BarChart, c.accent) },
    )
    // The page count comes from the list, so adding a page also updates the indicator and the
    // last-page check.
    val pager = rememberPagerState { pages.size }
    val scope = rememberCoroutineScope()
    // Recomputed whenever currentPage changes, so the button switches to its final label and
    // action once the user reaches the third page.
    val last = pager.currentPage == pages.lastIndex
    Column(
        Modifier.fillMaxSize().background(c.bg).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            Text(s.obSkip, color = c.muted, style = AppTheme.type.bodyStrong,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onFinish).padding(8.dp))
        }
        // weight(1f) gives the pager all the height left over after the skip row, the dots and the
        // button.
        HorizontalPager(pager, Modifier.weight(1f).fillMaxWidth()) { i ->
            val p = pages[i]
            Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                p.scene()
                Spacer(Modifier.height(32.dp))
                Text(p.title, color = p.accent, style = AppTheme.type.screenTitle, textAlign = TextAlign.Center)
                Spacer(Modifier.height(10.dp))
                Text(p.body, color = c.text2, style = AppTheme.type.body, textAlign = TextAlign.Center, modifier = Modifier.widthIn(max = 420.dp))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(vertical = 16.dp)) {
            // One dot per page. The current page's dot is 10 dp in the accent colour, and the
            // others are 6 dp and muted.
            pages.indices.forEach { i ->
                Box(Modifier.size(if (i == pager.currentPage) 10.dp else 6.dp).clip(CircleShape)
                    .background(if (i == pager.currentPage) c.accent else c.muted))
            }
        }
        Box(
            Modifier.fillMaxWidth().widthIn(max = 420.dp).clip(RoundedCornerShape(14.dp)).background(c.accent)
                .clickable { if (last) onGetStarted() else scope.launch { scrollToNextPage(pager) } }
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(if (last) s.startWork else s.obNext, color = c.onButton, style = AppTheme.type.bodyStrong)
        }
    }
}
