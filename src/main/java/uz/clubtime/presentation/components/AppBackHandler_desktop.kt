package uz.clubtime.presentation.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import uz.clubtime.desktop.DesktopKeys

/**
 * Desktop (JVM): "orqaga" ishlovchisini [DesktopKeys]da ro'yxatdan o'tkazadi va
 * dispose bo'lganda olib tashlaydi. [enabled] va [onBack] har kompozitsiyada yangilanadi.
 */
@Composable
fun AppBackHandler(enabled: Boolean, onBack: () -> Unit) {
    val entry = remember { DesktopKeys.BackEntry() }
    // Set on every composition so the registered entry always uses the latest enabled flag and
    // onBack.
    entry.enabled = enabled
    entry.action = onBack
    // Keyed on Unit, so this registers once and unregisters only on dispose.
    DisposableEffect(Unit) {
        DesktopKeys.registerBack(entry)
        onDispose { DesktopKeys.unregisterBack(entry) }
    }
}
