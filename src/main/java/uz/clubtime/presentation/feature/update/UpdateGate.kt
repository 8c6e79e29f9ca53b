package uz.clubtime.presentation.feature.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.SelfUpdater
import uz.clubtime.core.util.UpdateNeed
import uz.clubtime.core.util.UrlOpener
import uz.clubtime.data.update.UpdateChecker
import uz.clubtime.data.update.UpdatePrompt
import uz.clubtime.presentation.components.AppDialog
import uz.clubtime.presentation.components.DialogAction
import uz.clubtime.presentation.components.DialogActionStyle

/**
 * Global update gate, shown whenever the update checker has a prompt.
 *
 * REQUIRED has no "later" action and ignores dismiss, so it cannot be bypassed.
 * NORMAL can be postponed.
 *
 * One button does everything: if self-update is supported it downloads and installs in-app
 * (live progress); otherwise it opens the download URL instead. If the in-app install fails,
 * it falls back to opening the URL.
 */
@Composable
fun UpdateGate() {
    val checker = koinInject<UpdateChecker>()
    val prompt by checker.prompt.collectAsState()
    // With no prompt nothing is drawn; the state below is only remembered while a prompt exists.
    val p = prompt ?: return

    val s = LocalStrings.current
    val c = AppTheme.colors
    val opener = koinInject<UrlOpener>()
    val updater = koinInject<SelfUpdater>()
    val scope = rememberCoroutineScope()
    val required = p.need == UpdateNeed.REQUIRED

    var busy by remember { mutableStateOf(false) }
    // 0..100 while downloading, -1 when idle or after a failure; 100 shows the installing label.
    var progress by remember { mutableStateOf(-1) }
    var failed by remember { mutableStateOf(false) }

    // Guards against a second tap starting a parallel download and install while one is already
    // running.
    fun start() {
        if (busy) return
        if (!updater.supported) {
            // No in-app install available: open the download URL instead.
            runCatching { opener.open(p.url) }
            return
        }
        busy = true
        failed = false
        progress = 0
        scope.launch {
            // The callback fraction is scaled to a whole percent, so 0.5 becomes 50; reaching 100
            // switches the label to installing.
            val result = updater.installFrom(p.url) { f -> progress = (f * 100).toInt() }
            // Only failure resets state; on success busy stays true, so the dialog keeps showing
            // progress and both dismiss and "later" stay disabled.
            if (result.isFailure) {
                // In-app install failed: fall back to opening the download URL.
                busy = false
                failed = true
                // Resetting to -1 keeps the idle marker consistent; the failure text shows instead
                // of the progress bar because busy is false.
                progress = -1
                runCatching { opener.open(p.url) }
            }
        }
    }

    AppDialog(
        title = if (required) s.updateRequiredTitle else s.updateTitle,
        message = if (required) s.updateRequiredBody(p.versionName) else s.updateBody(p.versionName),
        icon = Icons.Filled.SystemUpdate,
        accent = if (required) c.approaching else c.accent,
        // Required update can't be dismissed.
        onDismiss = { if (!required && !busy) checker.postpone() },
        actions = buildList {
            add(
                DialogAction(
                    label = s.updateNow,
                    style = DialogActionStyle.PRIMARY,
                    loading = busy,
                    icon = Icons.Filled.Download,
                    onClick = { start() },
                )
            )
            // A required update offers no "later" action, leaving the install button as the only
            // way forward.
            if (!required) {
                add(DialogAction(label = s.updateLater, onClick = { if (!busy) checker.postpone() }))
            }
        },
    ) {
        // Blank notes are skipped so an empty box is never drawn.
        p.notes.takeIf { it.isNotBlank() }?.let { notes ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.surface2)
                    .padding(14.dp)
            ) {
                Text(notes, style = AppTheme.type.caption, color = c.text2)
            }
        }
        if (busy) {
            // Progress can be -1 between taps, so the percent shown is clamped at zero.
            val label = if (progress >= 100) s.updateInstalling else s.updateDownloading(progress.coerceAtLeast(0))
            Text(label, style = AppTheme.type.caption, color = c.text2)
            LinearProgressIndicator(
                progress = { progress.coerceIn(0, 100) / 100f },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            )
        }
        if (failed) {
            Text(s.updateSelfFailed, style = AppTheme.type.caption, color = c.over)
        }
    }
}
