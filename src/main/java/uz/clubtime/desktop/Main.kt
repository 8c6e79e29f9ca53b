package uz.clubtime.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import org.koin.core.context.startKoin
import uz.clubtime.MainWindowContent
import uz.clubtime.core.analytics.DesktopAnalytics
import uz.clubtime.core.di.appModule
import uz.clubtime.core.di.platformModule
import uz.clubtime.core.util.DesktopProfile

/**
 * The desktop start. `-Dclubtime.backend=http://127.0.0.1:PORT` points the program at a local
 * backend (the stand-in) under its own profile: data dir, preferences and API base. The profile has
 * to be settled before Koin builds anything that reads it.
 */
fun main() {
    // A blank property is ignored. A non-loopback URL fails require and stops start-up before
    // analytics or Koin run.
    System.getProperty("clubtime.backend")?.takeIf { it.isNotBlank() }?.let { url ->
        require(DesktopProfile.enableLocalTest(url)) { "clubtime.backend must be a loopback http(s) URL: $url" }
    }
    DesktopAnalytics.init()
    // Started once before the window opens, so koinViewModel calls in the UI can resolve.
    startKoin { modules(platformModule(), appModule) }
    application {
        // A close request only asks; the dialog in MainWindowContent exits.
        val confirmClose = remember { mutableStateOf(false) }
        Window(
            onCloseRequest = { confirmClose.value = true },
            state = rememberWindowState(width = 1280.dp, height = 800.dp),
            title = "ClubTime",
        ) {
            val focusManager = LocalFocusManager.current
            val inputModeManager = LocalInputModeManager.current
            // Both managers are captured once per window and passed as state holders to
            // MainWindowContent.
            val focusState = remember { mutableStateOf(focusManager) }
            val inputModeState = remember { mutableStateOf(inputModeManager) }
            MainWindowContent(this@application, focusState, inputModeState, confirmClose)
        }
    }
}
