package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import org.koin.compose.koinInject
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.PinKind
import uz.clubtime.core.util.pinHashOf

// Full-screen app PIN lock: shows the unlock panel over a themed background.
// A demo PIN, when set, takes precedence over the hash stored in preferences.
@Composable
fun AppPinLockScreen(onUnlocked: () -> Unit) {
    val prefs: AppPreferences = koinInject()
    val colors = AppTheme.colors
    val demoPin = PinKind.APP.demoPin
    val storedHash = if (demoPin != null) {
        // If hashing the demo PIN returns null, the hash saved in preferences is used instead, as
        // when no demo PIN is set.
        pinHashOf(PinKind.APP, demoPin) ?: PinKind.APP.storedHash(prefs)
    } else {
        PinKind.APP.storedHash(prefs)
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .pointerInput(Unit) {
                // Consumes pointer input on the lock screen.
                detectTapGestures(onLongPress = { })
            },
    ) {
        // Clearing the PIN dismisses the lock the same way a correct entry does, so both callbacks
        // go to onUnlocked.
        PinUnlockPanel(
            kind = PinKind.APP,
            storedHash = storedHash,
            onUnlocked = onUnlocked,
            onCleared = onUnlocked,
        )
    }
}
