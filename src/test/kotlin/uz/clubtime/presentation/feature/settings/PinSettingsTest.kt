/*
 * Checks the stock PIN flow of PinSettingsScreen from end to end. The owner logs in against a
 * BackendStub on a free port, and the screen is hosted under Koin with the test's own preferences
 * and API. A PIN typed twice is saved both locally as a hash and in the server's club record. The
 * screen is then rebuilt by changing a key, and the test checks that a wrong current PIN is
 * refused while the right one leads on to the new-PIN step. tearDown stops the server, clears the
 * URL override and removes the preferences node.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.russhwolf.settings.PreferencesSettings
import io.ktor.client.engine.java.Java
import java.net.ServerSocket
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.koin.compose.KoinApplication
import org.koin.dsl.module
import uz.clubtime.core.i18n.UzStrings
import uz.clubtime.core.network.ApiConfig
import uz.clubtime.core.network.TokenStore
import uz.clubtime.core.network.createHttpClient
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.TimeClubTheme
import uz.clubtime.core.util.ClubSwitch
import uz.clubtime.core.util.PinKind
import uz.clubtime.core.util.pinHashOf
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.repository.AuthRepositoryImpl
import uz.clubtime.db.TimeClubDb
import uz.clubtime.presentation.components.LocalSnackbarController
import uz.clubtime.presentation.components.PinSettingsScreen
import uz.clubtime.presentation.components.rememberSnackbarController
import uz.clubtime.stub.backend.BackendStub

/** The stock PIN from the settings' security sheet: set on the server and here, then checked before a change. */
@OptIn(ExperimentalTestApi::class)
class PinSettingsTest {
    private val stub = BackendStub()
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * The stub is started, and the base URL pointed at it, as the test object is built, before the
     * test body runs.
     */
    private val server = stub.start(port).also { ApiConfig.baseUrlOverride = "http://127.0.0.1:$port/api/v1" }
    /**
     * nanoTime keeps node names apart between runs.
     */
    private val node = Preferences.userRoot().node("clubtime-pin-test-${System.nanoTime()}")

    @AfterTest
    fun tearDown() {
        server.stop(0, 0)
        ApiConfig.baseUrlOverride = null
        node.removeNode()
    }

    @Test
    fun pinIsSetThenCheckedBeforeAChange() = runComposeUiTest {
        val s = UzStrings
        // Preferences, tokens, API and database are built in the test body and handed to Koin
        // below.
        val prefs = AppPreferences(PreferencesSettings(node)).also { uz.clubtime.core.util.ServerClock.attach(it) }
        val tokens = TokenStore(prefs)
        val api = TimeClubApi(createHttpClient(Java.create(), tokens, prefs))
        val db = TimeClubDb(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { TimeClubDb.Schema.create(it) })
        // Logs in before setContent, so the screen opens as the owner.
        runBlocking { AuthRepositoryImpl(api, tokens, prefs, OutboxDataSource(db), ClubSwitch()).loginWithGmail("owner") }
        // opened is snapshot state, so changing it recomposes key(opened) and builds a fresh
        // screen.
        var opened by mutableStateOf(1)
        setContent {
            TimeClubTheme {
                // Koin supplies prefs and api to the screen, which resolves them on its own.
                KoinApplication(application = { modules(module { single { prefs }; single { api } }) }) {
                    CompositionLocalProvider(LocalSnackbarController provides rememberSnackbarController(remember { SnackbarHostState() })) {
                        // Each opening is a new screen, as from the security sheet.
                        key(opened) { if (opened > 0) PinSettingsScreen(PinKind.STOCK, onDismiss = {}) }
                    }
                }
            }
        }
        // On a first open no PIN is stored, so the screen asks for a new PIN and its confirmation
        // directly.
        onNodeWithText(s.stockPinNew).performTextInput("4321")
        onNodeWithText(s.stockPinConfirm).performTextInput("4321")
        onNodeWithText(s.save).performClick()
        // Waits up to 10 s for the save to reach prefs.
        waitUntil(timeoutMillis = 10_000) { prefs.stockPinHash.isNotBlank() }
        // pinHashOf with the same kind and digits must give the value kept in prefs and the one
        // the stub stores under stock.
        val hash = pinHashOf(PinKind.STOCK, "4321")
        assertEquals(hash, prefs.stockPinHash)
        assertEquals(hash, stub.clubs.values.single().pins["stock"])

        // Opened again, the stored PIN must be entered before it can be changed.
        opened = 2
        // Lets the recomposition finish before the new screen's fields are looked up.
        waitForIdle()
        // A wrong current PIN must show stockPinWrong and keep the screen on this step.
        onNodeWithText(s.stockPinCurrent).performTextInput("1111")
        onNodeWithText(s.next).performClick()
        onNodeWithText(s.stockPinWrong).assertExists()
        // performTextReplacement clears the wrong digits first, whereas performTextInput would add
        // to them.
        onNodeWithText(s.stockPinCurrent).performTextReplacement("4321")
        onNodeWithText(s.next).performClick()
        onNodeWithText(s.stockPinNew).assertExists()
    }
}
