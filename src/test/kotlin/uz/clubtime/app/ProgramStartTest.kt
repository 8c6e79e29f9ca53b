package uz.clubtime.app

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings
import java.net.ServerSocket
import java.nio.file.Files
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import uz.clubtime.App
import uz.clubtime.ShellArgs
import uz.clubtime.core.di.appModule
import uz.clubtime.core.di.platformModule
import uz.clubtime.core.i18n.stringsFor
import uz.clubtime.core.network.TokenStore
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.DesktopProfile
import uz.clubtime.desktop.DesktopNavigation
import uz.clubtime.domain.repository.AuthRepository
import uz.clubtime.stub.backend.BackendStub

/**
 * The start as main() joins it: the backend stand-in, the local-test profile on a temporary db and
 * preferences node, the program's Koin module, then the window's content (App + desktop shell).
 */
@OptIn(ExperimentalTestApi::class)
class ProgramStartTest {
    private val port = ServerSocket(0).use { it.localPort }
    private val server = BackendStub().start(port)
    private val node = Preferences.userRoot().node("uz.clubtime.test-start-${System.nanoTime()}")
    private val koin = run {
        System.setProperty("clubtime.dbPath", Files.createTempDirectory("clubtime-start").resolve("timeclub.db").toString())
        assertTrue(DesktopProfile.enableLocalTest("http://127.0.0.1:$port"))
        startKoin { modules(platformModule(), appModule, module { single<Settings> { PreferencesSettings(node) } }) }.koin
    }
    private val s = stringsFor(koin.get<AppPreferences>().language)

    @AfterTest
    fun tearDown() {
        stopKoin()
        server.stop()
        node.removeNode()
        System.clearProperty("clubtime.dbPath")
        System.clearProperty("clubtime.profile")
    }

    /** Signs in through the stand-in (the sign-in screen's Telegram path), then shows the window's content. */
    private fun ComposeUiTest.signedInDesk(onShell: (ShellArgs) -> Unit = {}) {
        assertIs<AppResult.Success<Unit>>(runBlocking { koin.get<AuthRepository>().loginWithTelegramSdk("desk-start") })
        setContent { App { args -> onShell(args); DesktopNavigation(args) } }
        waitForIdle()
        // A fresh desk starts with the coach tour over the shell.
        onNodeWithText(s.tourSkip).performClick()
        waitForIdle()
    }

    @Test
    fun signedInDeskOpensEveryTab() = runComposeUiTest {
        signedInDesk()
        // Each rail tab shows its own root screen.
        val roots = listOf(
            s.navBar to s.rentalTitle,
            s.navDashboard to s.startWork,
            s.navReports to s.rangeToday,
            s.navSettings to s.language,
            s.navStations to s.stationsEmptyTitle,
        )
        for ((tab, rootText) in roots) {
            onAllNodesWithText(tab)[0].performClick()
            waitForIdle()
            onAllNodesWithText(rootText)[0].assertExists()
        }
    }

    @Test
    fun logoutFromTheShellEndsTheSession() = runComposeUiTest {
        var shell: ShellArgs? = null
        signedInDesk { shell = it }
        runOnIdle { shell!!.onLogout(false) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(s.home1Two).fetchSemanticsNodes().isNotEmpty() }
        assertNull(koin.get<TokenStore>().current())
    }
}
