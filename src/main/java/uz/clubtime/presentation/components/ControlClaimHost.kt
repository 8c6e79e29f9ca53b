package uz.clubtime.presentation.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.data.sync.ControlManager

/**
 * Shows a running control claim ([ControlManager.claimProgress]) while the controlling device is
 * asked to hand over: the wait left, any error, and a cancel that withdraws the claim.
 * Shows nothing when no claim runs or it is done.
 */
@Composable
fun ControlClaimHost() {
    val control = koinInject<ControlManager>()
    val progress by control.claimProgress.collectAsState()
    val p = progress ?: return
    if (p.done) return
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val cancel = { scope.launch { cancelControlClaim(control) }; Unit }
    AppDialog(
        title = s.takeControlTitle,
        message = p.error ?: if (p.syncing) s.syncDontClose else s.controlledByOther,
        actions = listOf(DialogAction(s.takeControlCancel, onClick = cancel)),
        onDismiss = cancel,
        dismissOnAction = false,
    ) {
        if (p.error == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = AppTheme.colors.accent)
            if (p.waitSec > 0) {
                Text("${p.waitSec / 60}:${(p.waitSec % 60).toString().padStart(2, '0')}", color = AppTheme.colors.muted, style = AppTheme.type.mono)
            }
        }
    }
}
