/*
 * Shows the smart-power settings screen from TuyaViewModel's state. It sends Load once when the
 * screen is shown. It draws the link status, devices entry and switches only while state.connected
 * is true; otherwise the only entry is the setup wizard. Every control either sends a TuyaEvent to
 * the view model or calls one of the navigation callbacks, and the screen keeps no state of its
 * own beyond what it collects. The list of seven step titles feeds the numbered guide, and each
 * title's position in it (0 to 6) is the index passed to onStepSelected.
 */
package uz.clubtime.presentation.feature.settings.tuya

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.UrlOpener
import uz.clubtime.domain.model.TuyaLinkState
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.feature.settings.SwitchRow

/**
 * Tuya hub: link status (recheck, unlink), the devices entry, LAN mode, power-off at the time
 * limit, and the seven-step setup guide.
 */
@Composable
fun TuyaScreen(
    onBack: () -> Unit,
    onStepSelected: (Int) -> Unit,
    onOpenDevices: () -> Unit,
    vm: TuyaViewModel = koinViewModel(),
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    // collectAsStateWithLifecycle collects only while the lifecycle is at least started, so
    // updates that arrive while the screen is hidden are applied when it comes back.
    val state by vm.state.collectAsStateWithLifecycle()
    val urlOpener: UrlOpener = koinInject()

    // Keyed on Unit, so Load is sent when the screen enters composition and not again on later
    // recompositions.
    LaunchedEffect(Unit) { vm.onEvent(TuyaEvent.Load) }
    CollectMessages(vm.events)

    // This order fixes the step indices: entry i is shown as "i + 1." and selecting it passes i,
    // so the first title opens the wizard at step 0.
    val steps = listOf(s.tuyaS0T, s.tuyaS1T, s.tuyaS2T, s.tuyaS3T, s.tuyaS4T, s.tuyaS5T, s.tuyaS6T)

    Column(Modifier.fillMaxSize().background(c.bg)) {
        // A blank accessId becomes null, so the header shows no subtitle instead of an empty one.
        FullScreenHeader(title = s.smartControlTitle, onBack = onBack, subtitle = state.accessId.ifBlank { null })
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.screenHPadding, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (state.connected) {
                TuyaCard {
                    // A missing linkState is shown as UNKNOWN.
                    StatusPill(state.linkState ?: TuyaLinkState.UNKNOWN)
                    // When link details exist, the device and online counts are shown. The error
                    // line below prefers the text of a failed recheck. It falls back to the link's
                    // last error only while linkState reports unhealthy, and it shows nothing if
                    // the chosen text is blank.
                    state.link?.let { l ->
                        Text(s.tuyaDevicesCount(l.deviceCount, l.onlineCount), color = c.text2, style = AppTheme.type.body)
                    }
                    (state.recheckFailure?.text(s) ?: state.link?.lastErrorMessage?.takeIf { state.linkState?.healthy == false })
                        ?.takeIf { it.isNotBlank() }
                        ?.let { Text(it, color = c.over, style = AppTheme.type.caption) }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // While a recheck runs, the refresh button shows as busy.
                        TuyaButton(s.tuyaRefresh, onClick = { vm.onEvent(TuyaEvent.Recheck) }, Modifier.weight(1f), primary = false, busy = state.rechecking)
                        // Unlink only sends Disconnect; the card disappears once the view model's
                        // state stops reporting connected.
                        TuyaButton(s.tuyaUnlink, onClick = { vm.onEvent(TuyaEvent.Disconnect) }, Modifier.weight(1f), primary = false)
                    }
                }
                // The devices list is reachable only while an account is linked.
                TuyaButton(s.tuyaDevicesSection, onClick = onOpenDevices, Modifier.fillMaxWidth())
                TuyaCard {
                    // The LAN switch is on for any lanMode except "cloud". Turning it on stores
                    // "auto" and turning it off stores "cloud". So a stored "auto" shows as on,
                    // and so does any other value except "cloud".
                    SwitchRow("LAN", state.lanMode != "cloud", 0.dp) { vm.onEvent(TuyaEvent.SetLanMode(if (it) "auto" else "cloud")) }
                    // The label shows the current on/off word after the time-limit text, and the
                    // switch sends the new value as SetAutoOff.
                    SwitchRow("${s.timeLimit}: ${if (state.autoOffAtLimit) s.tuyaStateOn else s.tuyaStateOff}", state.autoOffAtLimit, 0.dp) { vm.onEvent(TuyaEvent.SetAutoOff(it)) }
                }
            } else {
                // Not linked: the setup wizard opens at its first step.
                TuyaButton(s.tuyaSetupTitle, onClick = { onStepSelected(0) }, Modifier.fillMaxWidth())
            }

            // The video guide appears whenever a non-blank URL is set, whether or not an account
            // is linked, and opens through UrlOpener.
            if (state.videoUrl.isNotBlank()) {
                TuyaButton(s.tuyaVideoGuide, onClick = { urlOpener.open(state.videoUrl) }, Modifier.fillMaxWidth(), primary = false)
            }

            // The guide: each step opens the setup wizard at that step.
            TuyaCard {
                Text(s.tuyaSetupTitle, color = c.muted, style = AppTheme.type.microLabel)
                // Every step is clickable, in both the linked and unlinked states.
                steps.forEachIndexed { i, title ->
                    Text(
                        "${i + 1}. $title", color = c.text, style = AppTheme.type.body,
                        modifier = Modifier.fillMaxWidth().clickable { onStepSelected(i) }.padding(vertical = 6.dp),
                    )
                }
            }
        }
    }
}
