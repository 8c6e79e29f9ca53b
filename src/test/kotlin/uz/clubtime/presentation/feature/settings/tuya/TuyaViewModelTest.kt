/*
 * Runs TuyaViewModel through the app's own Koin modules against two local servers: BackendStub for
 * the club API and TuyaCloudStub for the device cloud. setUp picks two free ports, starts both
 * servers, points ApiConfig.baseUrlOverride and the clubtime.tuya.base system property at them,
 * and seeds one project with two plugs, one of them offline. Settings and SqlDriver are replaced
 * with a fresh preferences node and an in-memory SQLite database whose schema is created on the
 * spot. Each test adds its view model to vms so tearDown can cancel and wait for it before closing
 * Koin, stopping the servers and clearing the overrides.
 */
package uz.clubtime.presentation.feature.settings.tuya

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings
import androidx.lifecycle.viewModelScope
import io.ktor.server.engine.EmbeddedServer
import java.net.ServerSocket
import java.util.UUID
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import uz.clubtime.core.di.appModule
import uz.clubtime.core.di.platformModule
import uz.clubtime.core.network.ApiConfig
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.tuya.TuyaClient
import uz.clubtime.db.TimeClubDb
import uz.clubtime.domain.repository.AuthRepository
import uz.clubtime.stub.backend.BackendStub
import uz.clubtime.stub.tuya.TuyaCloudStub

/** The Tuya devices screen's view model: the account's plugs load and a toggle switches one. */
class TuyaViewModelTest {
    private val cloud = TuyaCloudStub()
    private lateinit var servers: List<EmbeddedServer<*, *>>
    private lateinit var node: Preferences
    private lateinit var app: KoinApplication
    /**
     * Every view model a test creates, so tearDown can stop its scope.
     */
    private val vms = mutableListOf<TuyaViewModel>()

    @BeforeTest
    fun setUp() {
        // Two free ports, taken the same way and destructured: the first for the backend, the
        // second for the cloud.
        val (p1, p2) = List(2) { ServerSocket(0).use { it.localPort } }
        servers = listOf(BackendStub().start(p1), cloud.start(p2))
        ApiConfig.baseUrlOverride = "http://127.0.0.1:$p1/api/v1"
        System.setProperty("clubtime.tuya.base", "http://127.0.0.1:$p2")
        // The project's keys and region; the region comes back as "in" in the server's recheck.
        cloud.addProject("acc-1", "secret-1", "in")
        cloud.addPlug("acc-1", "p1", "Billiard 1")
        // The second plug is seeded offline, which the toggle test uses to get a cloud failure.
        cloud.addPlug("acc-1", "p2", "PS 2", online = false)
        node = Preferences.userRoot().node("clubtime-tuya-vm-test-${UUID.randomUUID()}")
        app = koinApplication {
            modules(platformModule(), appModule, module {
                single<Settings> { PreferencesSettings(node) }
                // Each test gets a new in-memory database, with the schema created when the driver
                // is first made.
                single<SqlDriver> { JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { TimeClubDb.Schema.create(it) } }
            })
        }
    }

    @AfterTest
    fun tearDown() {
        // Work the view models started (a device reload after a save) ends before the stand-ins and preferences go.
        runBlocking { vms.forEach { it.viewModelScope.coroutineContext.job.cancelAndJoin() } }
        app.close()
        servers.forEach { it.stop(0, 0) }
        ApiConfig.baseUrlOverride = null
        System.clearProperty("clubtime.tuya.base")
        node.removeNode()
    }

    @Test
    fun devicesLoadAndAToggleSwitchesThePlug() = runBlocking {
        // Connects the Tuya client with the project's keys directly, without the keys wizard.
        app.koin.get<TuyaClient>().connect("acc-1", "secret-1", null)
        val vm = app.koin.get<TuyaViewModel>().also { vms += it }
        withTimeout(10_000) {
            vm.onEvent(TuyaEvent.LoadDevices)
            // Waits until loading has finished and the devices are there, so a state that is still
            // loading is not taken.
            val loaded = vm.state.first { it.devices.isNotEmpty() && !it.devicesLoading }
            assertEquals(listOf("Billiard 1", "PS 2"), loaded.devices.map { it.name })

            vm.onEvent(TuyaEvent.Toggle("p1", true))
            // Waits until the state shows p1 on, then checks that the cloud switched the plug too.
            vm.state.first { s -> s.devices.first { it.id == "p1" }.on == true }
            assertTrue(cloud.plug("p1")!!.on)

            // A plug the cloud can't reach stays as it was and the failure is shown.
            vm.onEvent(TuyaEvent.Toggle("p2", true))
            // Toggling the offline plug sets toggleFailure, whose second part is the cloud's error
            // message.
            assertEquals("device is offline (2001)", vm.state.first { it.toggleFailure != null }.toggleFailure!!.second)
        }
    }

    @Test
    fun theKeysWizardRefusesAWrongSecretAndStoresTheRightKeysWithTheirCounts() = runBlocking {
        // Signs in first, because the keys are stored on the server.
        app.koin.get<AuthRepository>().loginWithGmail("owner")
        val vm = app.koin.get<TuyaViewModel>().also { vms += it }
        withTimeout(10_000) {
            vm.onEvent(TuyaEvent.WizInput("acc-1", "wrong-secret"))
            vm.onEvent(TuyaEvent.WizVerify)
            val refused = vm.state.first { it.verify != null && !it.verifying }
            // A wrong secret gives status, code and message from the cloud, and nothing is saved.
            assertEquals(listOf("bad_keys", "1004", "sign invalid"), refused.verify!!.let { listOf(it.status, it.code, it.message) })
            assertFalse(refused.saved)

            vm.onEvent(TuyaEvent.WizInput("acc-1", "secret-1"))
            vm.onEvent(TuyaEvent.WizVerify)
            val saved = vm.state.first { it.saved && !it.verifying }
            // The counts match the seeded plugs: two devices, one of them online.
            assertEquals(Triple("ok", 2, 1), saved.verify!!.let { Triple(it.status, it.deviceCount, it.onlineCount) })
            // The server answers its recheck from what it stored.
            val recheck = app.koin.get<TimeClubApi>().recheckTuyaCredentials()
            assertEquals(listOf<Any?>("ok", "in", 2, 1), listOf(recheck.status, recheck.region, recheck.deviceCount, recheck.onlineCount))
        }
    }
}
