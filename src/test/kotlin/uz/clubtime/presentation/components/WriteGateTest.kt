/*
 * Composes rememberWriteGate inside a Koin application whose only binding is a ControlManager.
 * That manager sits over an in-memory database, a Java-engine HTTP client and fresh preferences.
 * The gate wraps an action. The wrapped action runs while control is held and does nothing after
 * ControlManager.lost().
 */
package uz.clubtime.presentation.components

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.russhwolf.settings.PreferencesSettings
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.koin.compose.KoinApplication
import org.koin.dsl.module
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.db.TimeClubDb

/** The write gate lets an action through only while this device holds the control lock. */
@OptIn(ExperimentalTestApi::class)
class WriteGateTest {
    private val node = Preferences.userRoot().node("uz.clubtime.test-${System.nanoTime()}")

    @AfterTest
    fun cleanUp() = node.removeNode()

    @Test
    fun gatedActionRunsOnlyWhileThisDeviceControls() = runComposeUiTest {
        val db = TimeClubDb(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { TimeClubDb.Schema.create(it) })
        val control = ControlManager(TimeClubApi(HttpClient(Java)), AppPreferences(PreferencesSettings(node)).also { uz.clubtime.core.util.ServerClock.attach(it) }, OutboxDataSource(db))
        var gate: ((() -> Unit) -> () -> Unit)? = null
        setContent {
            KoinApplication(application = { modules(module { single { control } }) }) {
                gate = rememberWriteGate()
            }
        }
        // Lets the composition run so gate is set before it is used.
        waitForIdle()
        var saved = 0
        val save = gate!! { saved++ }

        // A freshly built ControlManager lets the first save through.
        save()
        assertEquals(1, saved)
        control.lost()
        // This wrapper was made before lost, so control is checked on each call, not once when the
        // wrapper is made.
        save()
        assertEquals(1, saved)
    }
}
