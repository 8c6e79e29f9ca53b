/*
 * A seven-step wizard that walks the user through linking a Tuya cloud account, driven by the
 * STEPS table. TuyaSetupScreen keeps the current step index in local Compose state and sends
 * WizReset to TuyaViewModel once on entry. For each step it draws the icon, title and body, then
 * link buttons; on phones, steps meant for a computer get copy and share cards instead. On step 5
 * it adds the keys form, which sends input and verify events to the view model and can jump back
 * to the step that fixes a failed check. The bottom bar moves the index or, once finished, calls
 * onClose.
 */
package uz.clubtime.presentation.feature.settings.tuya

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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.UrlOpener
import uz.clubtime.domain.model.TuyaLinkState
import uz.clubtime.domain.model.guideStep
import uz.clubtime.presentation.components.AppKeyboard
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.components.LocalSnackbarController
import uz.clubtime.presentation.components.isDesktopUi
import uz.clubtime.presentation.components.tint

private const val URL_IOT = "https://iot.tuya.com"
private const val URL_CLOUD = "https://platform.tuya.com/cloud/"
/**
 * Besides being opened, this URL is compared by equality in the links loop: an unlabeled link
 * equal to it is captioned "Google Play", and any other unlabeled link is captioned "App Store".
 */
private const val URL_SMARTLIFE_PLAY = "https://play.google.com/store/apps/details?id=com.tuya.smartlife"
private const val URL_SMARTLIFE_IOS = "https://apps.apple.com/app/id1115101477"

/**
 * One wizard page. Title, body and link captions are functions of Strings, so they are resolved
 * against LocalStrings.current on each composition rather than fixed when STEPS is built.
 */
private data class Step(
    val icon: ImageVector,
    val title: (Strings) -> String,
    val body: (Strings) -> String,
    /** Кнопки-ссылки в конце шага: (подпись или null → по умолчанию, url). */
    val links: List<Pair<((Strings) -> String)?, String>> = emptyList(),
    /** Полезно открыть на компьютере (нет смысла в телефоне). */
    val onComputer: Boolean = false,
)

/**
 * Exactly seven entries, indexed 0..6. The screen hardcodes this count and order: the "of 7"
 * subtitle, the seven dots, coerceIn(0, 6), the keys form on index 5 and finishing on index 6.
 * hint also indexes this list by guideStep().
 */
private val STEPS = listOf(
    Step(Icons.Filled.Lightbulb, { it.tuyaS0T }, { it.tuyaS0B }),
    Step(
        Icons.Filled.Wifi, { it.tuyaS1T }, { it.tuyaS1B },
        listOf(null to URL_SMARTLIFE_PLAY, null to URL_SMARTLIFE_IOS),
    ),
    Step(Icons.Filled.Person, { it.tuyaS2T }, { it.tuyaS2B }, listOf({ s: Strings -> s.tuyaS2Link } to URL_IOT), onComputer = true),
    Step(Icons.Filled.Cloud, { it.tuyaS3T }, { it.tuyaS3B }, listOf({ s: Strings -> s.tuyaS3Link } to URL_CLOUD), onComputer = true),
    Step(Icons.Filled.QrCode, { it.tuyaS4T }, { it.tuyaS4B }, listOf({ s: Strings -> s.tuyaS4Link } to URL_CLOUD), onComputer = true),
    Step(Icons.Filled.VpnKey, { it.tuyaS5T }, { it.tuyaS5B }),
    Step(Icons.Filled.Schedule, { it.tuyaS6T }, { it.tuyaS6B }, listOf({ s: Strings -> s.tuyaS6Link } to URL_CLOUD), onComputer = true),
)

@Composable
fun TuyaSetupScreen(
    step: Int,
    onBack: () -> Unit,
    onClose: () -> Unit,
    vm: TuyaViewModel = koinViewModel(),
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val state by vm.state.collectAsStateWithLifecycle()
    val urlOpener: UrlOpener = koinInject()
    val clipboard = LocalClipboardManager.current
    val snackbar = LocalSnackbarController.current

    val initialStep = step
    // The parameter is shadowed, so its value is copied to initialStep first. Because remember has
    // no key, a later change to the argument does not move the wizard. The clamp turns 9 into 6
    // and -1 into 0, so STEPS[step] cannot go out of range from the argument.
    var step by remember { mutableStateOf(initialStep.coerceIn(0, 6)) }

    // Keyed on Unit, so WizReset is sent once when the screen enters composition, not on step
    // changes or recompositions.
    LaunchedEffect(Unit) { vm.onEvent(TuyaEvent.WizReset) }

    // Looked up again on every recomposition, so changing step swaps the whole page content.
    val def = STEPS[step]
    val desktop = isDesktopUi()

    Column(Modifier.fillMaxSize().background(c.bg).imePadding()) {
        // The subtitle is 1-based: index 0 is shown as step 1 of 7.
        FullScreenHeader(
            title = s.tuyaSetupTitle,
            onBack = onBack,
            subtitle = s.tuyaStepOf(step + 1, 7),
        )

        StepDots(step)

        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.screenHPadding, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Step header
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(52.dp).clip(RoundedCornerShape(16.dp))
                        .background(c.accent.tint(14)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(def.icon, null, Modifier.size(28.dp), tint = c.accent)
                }
                Text(
                    def.title(s),
                    color = c.text, style = AppTheme.type.cardTitle,
                    modifier = Modifier.weight(1f),
                )
            }

            // Step body — keep blank lines as spacers for a readable list.
            TuyaCard {
                // Splitting on "\n" means a line of only spaces also counts as blank and becomes a
                // spacer.
                def.body(s).split("\n").forEach { line ->
                    if (line.isBlank()) Spacer(Modifier.height(2.dp))
                    else Text(line, color = c.text2, style = AppTheme.type.body)
                }
            }

            // Step 0 — video-guide button.
            if (step == 0 && state.videoUrl.isNotBlank()) {
                LinkButton(s.tuyaVideoGuide) { urlOpener.open(state.videoUrl) }
            }

            // On-computer note (phone users only).
            if (def.onComputer && !desktop) ComputerNote()

            // Link / store buttons at the end of the step (or copy+share on phone).
            def.links.forEach { (label, url) ->
                val text = label?.invoke(s)
                    ?: if (url == URL_SMARTLIFE_PLAY) "Google Play" else "App Store"
                // Only computer-only steps on a non-desktop UI replace links with a copy/share
                // card. On desktop, and on steps usable from a phone, the same links open
                // directly.
                if (def.onComputer && !desktop) {
                    LinkShareCard(
                        url = url,
                        onCopy = {
                            clipboard.setText(AnnotatedString(url))
                            snackbar.showText(s.tuyaCopied)
                        },
                        onShare = { urlOpener.share(url) },
                    )
                } else {
                    LinkButton(text) { urlOpener.open(url) }
                }
            }

            // Step 5 — keys form + verification.
            if (step == 5) {
                // The callback writes the local step, so the form's fix button can jump to another
                // page without the view model knowing about navigation.
                KeysForm(state, vm) { step = it }
            }

            Spacer(Modifier.height(8.dp))
        }

        // Navigation bar — Back / Next / Done.
        val finished = step == 6 || (step == 5 && state.saved)
        // finished is true on the last step, or on step 5 once state.saved. The primary button
        // then closes instead of advancing, so a successful save lets the user leave without
        // visiting step 6. Because finished is always true on step 6, Next can never push the
        // index to 7.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Dimens.screenHPadding, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (step > 0) {
                // Shown only when step > 0, so the decrement cannot go below 0.
                TuyaButton(s.tuyaBackStep, onClick = { step -= 1 }, modifier = Modifier.weight(1f), primary = false)
            }
            // With weight 2f against Back's 1f, Next takes two thirds of the row; on step 0, where
            // Back is absent, it fills the row.
            TuyaButton(
                if (finished) s.tuyaDone else s.next,
                onClick = { if (finished) onClose() else step += 1 },
                modifier = Modifier.weight(2f),
            )
        }
    }
}

/**
 * Progress bar of seven equal segments. Segment i is accented when i <= current: current = 2 fills
 * segments 0, 1 and 2 and leaves four in surface2.
 */
@Composable
private fun StepDots(current: Int) {
    val c = AppTheme.colors
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Dimens.screenHPadding, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        repeat(7) { i ->
            Box(
                Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(99.dp))
                    .background(if (i <= current) c.accent else c.surface2),
            )
        }
    }
}

/**
 * A tinted row with a computer icon and the tuyaOnComputer text. It is shown above a step's links
 * when that step is flagged onComputer and the UI is not desktop.
 */
@Composable
private fun ComputerNote() {
    val s = LocalStrings.current
    val c = AppTheme.colors
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp))
            .background(c.approaching.tint(10)).padding(horizontal = 12.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(Icons.Filled.Computer, null, Modifier.size(18.dp), tint = c.approaching)
        Text(s.tuyaOnComputer, color = c.text, style = AppTheme.type.caption)
    }
}

/**
 * Shows the raw URL in monospace so it can be read or typed on another device. Copy and share
 * behavior is supplied by the caller.
 */
@Composable
private fun LinkShareCard(url: String, onCopy: () -> Unit, onShare: () -> Unit) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    TuyaCard {
        Text(url, color = c.text, style = AppTheme.type.mono)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            TuyaButton(s.tuyaCopyLink, onClick = onCopy, modifier = Modifier.weight(1f), primary = false)
            TuyaButton(s.tuyaShareLink, onClick = onShare, modifier = Modifier.weight(1f), primary = false)
        }
    }
}

/**
 * The clip comes before clickable, so the press indication stays inside the rounded shape. The
 * whole row is the touch target, not just the text.
 */
@Composable
private fun LinkButton(label: String, onClick: () -> Unit) {
    val c = AppTheme.colors
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp))
            .background(c.accent.tint(12))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = c.accent, style = AppTheme.type.bodyStrong)
        Spacer(Modifier.width(8.dp))
        Icon(Icons.Filled.OpenInNew, null, Modifier.size(16.dp), tint = c.accent)
    }
}

/**
 * Step 5's credential entry and check. Every value shown comes from TuyaState, and every change
 * goes back as a TuyaEvent, so the form holds no state of its own.
 */
@Composable
private fun KeysForm(state: TuyaState, vm: TuyaViewModel, onGoStep: (Int) -> Unit) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    // Verify is disabled while either field is blank or a check is already running. For example,
    // id "abc" with secret "  " is rejected because whitespace counts as blank.
    val canVerify = state.wizId.isNotBlank() && state.wizSecret.isNotBlank() && !state.verifying

    TuyaCard {
        // WizInput always carries both values, so each field pairs its new text with the other
        // field's current value from state.
        LabeledField(s.tuyaAccessIdLabel, state.wizId) { vm.onEvent(TuyaEvent.WizInput(it, state.wizSecret)) }
        LabeledField(s.tuyaSecretLabel, state.wizSecret) { vm.onEvent(TuyaEvent.WizInput(state.wizId, it)) }

        TuyaButton(
            if (state.verifying) s.tuyaVerifying else s.tuyaVerify,
            onClick = { vm.onEvent(TuyaEvent.WizVerify) },
            modifier = Modifier.fillMaxWidth(),
            enabled = canVerify,
            busy = state.verifying,
        )

        // A failed request is shown as text from verifyFailure. This is separate from a completed
        // check with a non-OK status, which comes through verify below.
        state.verifyFailure?.let { f ->
            Text(f.text(s), color = c.over, style = AppTheme.type.caption)
        }

        // The numeric status code is mapped through TuyaLinkState.fromCode, and that state drives
        // the pill, the color and the hint.
        state.verify?.let { v ->
            val st = TuyaLinkState.fromCode(v.status)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                StatusPill(st)
                // The device count and saved note appear only once state.saved is true. The count
                // is colored free only when the status is OK.
                if (state.saved) {
                    Text(
                        s.tuyaVerifyOk(v.deviceCount),
                        color = if (st == TuyaLinkState.OK) c.free else c.text,
                        style = AppTheme.type.bodyStrong,
                    )
                    Text(s.tuyaSavedMsg, color = c.text2, style = AppTheme.type.caption)
                }
                // For any non-OK state, hint shows the server message, if not blank, followed by
                // the title of the guide step for that state.
                if (st != TuyaLinkState.OK) {
                    Text(st.hint(s, v.message), color = c.text, style = AppTheme.type.body)
                    val target = st.guideStep()
                    // No fix button when the guide step is 5, because the user is already on the
                    // keys step.
                    if (target != 5) {
                        TuyaButton(s.tuyaFixStep, onClick = { onGoStep(target) }, modifier = Modifier.fillMaxWidth(), primary = false)
                    }
                }
            }
        }
    }
}

/**
 * Stateless field: the text shown is always value, so typing appears only after the caller updates
 * state from onChange. Input is limited to a single line in monospace.
 */
@Composable
private fun LabeledField(label: String, value: String, onChange: (String) -> Unit) {
    val c = AppTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = c.muted, style = AppTheme.type.microLabel, modifier = Modifier.padding(start = 4.dp))
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = AppTheme.type.mono,
            keyboardOptions = AppKeyboard.plain,
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
    }
}

/** What to do about a state: the server's message, then the title of the guide step that fixes it. */
private fun TuyaLinkState.hint(s: Strings, message: String?): String =
    listOfNotNull(message?.takeIf { it.isNotBlank() }, STEPS[guideStep()].title(s)).joinToString("\n")
