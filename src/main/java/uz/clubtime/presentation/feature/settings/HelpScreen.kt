/*
 * Two support screens. HelpScreen builds its sections from the localized Strings on each
 * composition and shows each question as a card that opens its answer on tap, with the open flag
 * held per item in remember. ContactScreen asks ContactViewModel to load the support contacts when
 * it enters composition, shows a row for each contact that is not blank, and opens a Telegram or
 * mailto link through the injected UrlOpener.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.UrlOpener
import uz.clubtime.presentation.components.ScreenScaffold

/** Questions and answers, built from the explanations the app shows at the moments they arise. */
private fun helpSections(s: Strings) = listOf(
    HelpSection(s.navStations, listOf(
        HelpItem(s.shiftClosedTitle, s.shiftClosedBody),
        HelpItem(s.manualSessionTitle, s.manualSessionHint),
        HelpItem(s.observerMode, s.observerExplain),
    )),
    HelpSection(s.navBar, listOf(HelpItem(s.starterTitle, s.starterHint), HelpItem(s.stockPinTitle, s.stockPinSetBody))),
    HelpSection(s.syncTitle, listOf(HelpItem(s.syncRejectedList, s.syncRejectedHint), HelpItem(s.clockWrongTitle, s.clockFixHint))),
    HelpSection(s.subscription, listOf(HelpItem(s.subExpiredTitle, s.subExpiredBody), HelpItem(s.licenseStaleTitle, s.licenseStaleBody))),
)

/** FAQ: sections of questions; a tap opens the answer. */
@Composable
fun HelpScreen(onBack: () -> Unit) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    ScreenScaffold(s.helpTitle, onBack) {
        // Rebuilt from s on every recomposition, so a change of language shows at once.
        helpSections(s).forEach { section ->
            Text(section.title, color = c.muted, style = AppTheme.type.microLabel, modifier = Modifier.padding(top = 16.dp, bottom = 6.dp))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The remember call sits in a loop without a key, so each open flag is tied to its
                // item's position in the fixed list.
                section.items.forEach { item ->
                    var open by remember { mutableStateOf(false) }
                    // clickable sits before padding so the padding area is tappable too;
                    // animateContentSize animates the height change as the answer appears or
                    // hides.
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.surface)
                            .clickable { open = !open }.padding(14.dp).animateContentSize(),
                    ) {
                        Text(item.question, color = c.text, style = AppTheme.type.bodyStrong)
                        if (open) { Spacer(Modifier.height(6.dp)); Text(item.answer, color = c.text2, style = AppTheme.type.body) }
                    }
                }
            }
        }
    }
}

/** Support contacts from [ContactViewModel]: Telegram and e-mail. */
@Composable
fun ContactScreen(onBack: () -> Unit) {
    val s = LocalStrings.current
    val vm: ContactViewModel = koinViewModel()
    val st by vm.state.collectAsStateWithLifecycle()
    val opener = koinInject<UrlOpener>()
    // Keyed on Unit, so Load is sent once each time the screen enters composition.
    LaunchedEffect(Unit) { vm.onEvent(ContactEvent.Load) }
    ScreenScaffold(s.contactTitle, onBack) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A blank contact hides its row, so with both contacts blank the column is empty.
            if (st.telegram.isNotBlank()) {
                NavRow(Icons.AutoMirrored.Filled.Send, "Telegram", "@" + st.telegram.removePrefix("@")) {
                    // Any failure to open the link is swallowed, so the tap then has no visible
                    // effect.
                    runCatching { opener.open("https://t.me/" + st.telegram.removePrefix("@")) }
                }
            }
            if (st.email.isNotBlank()) {
                NavRow(Icons.Filled.AlternateEmail, "E-mail", st.email) { runCatching { opener.open("mailto:" + st.email) } }
            }
        }
    }
}
