package uz.clubtime.presentation.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.koin.compose.koinInject
import uz.clubtime.data.sync.ControlManager

/** Wraps an action so that it only runs while [ControlManager.allowWrite] permits writes. */
@Composable
fun rememberWriteGate(): (() -> Unit) -> () -> Unit {
  val control = koinInject<ControlManager>()
  // The check runs at click time, not composition time, so a permission change applies without
  // recomposing; a denied click is silently dropped.
  return remember(control) { { action -> { if (control.allowWrite()) action() } } }
}
