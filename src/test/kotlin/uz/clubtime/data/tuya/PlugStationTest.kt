/*
 * Checks the bound-plug behaviour through the app's own Koin modules, overriding only Settings
 * with a fresh preferences node and SqlDriver with an in-memory SQLite db. BackendStub and
 * TuyaCloudStub each run on a free port, reached through ApiConfig.baseUrlOverride and the
 * clubtime.tuya.base property. The test signs in, takes control and connects to the plug cloud
 * before creating and binding stations. Because the plug follows the session asynchronously, the
 * test polls the stub's plug state.
 */
package uz.clubtime.data.tuya

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings
import io.ktor.server.engine.EmbeddedServer
import java.net.ServerSocket
import java.util.UUID
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import uz.clubtime.core.di.appModule
import uz.clubtime.core.di.platformModule
import uz.clubtime.core.network.ApiConfig
import uz.clubtime.core.util.AppResult
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.SyncManager
import uz.clubtime.db.TimeClubDb
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.repository.AuthRepository
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.BindTuyaDeviceUseCase
import uz.clubtime.stub.backend.BackendStub
import uz.clubtime.stub.tuya.TuyaCloudStub

/** A plug bound to a station follows its session and the power-off, through the Koin graph the start joins. */
class PlugStationTest {
    private val backend = BackendStub()
    private val cloud = TuyaCloudStub()
    private lateinit var servers: List<EmbeddedServer<*, *>>
    private lateinit var node: Preferences
    private lateinit var app: KoinApplication

    @BeforeTest
    fun setUp() {
        // Two free ports, one per stub, each found by binding port 0 and then closing the socket.
        val (p1, p2) = List(2) { ServerSocket(0).use { it.localPort } }
        servers = listOf(backend.start(p1), cloud.start(p2))
        ApiConfig.baseUrlOverride = "http://127.0.0.1:$p1/api/v1"
        System.setProperty("clubtime.tuya.base", "http://127.0.0.1:$p2")
        cloud.addProject("acc-1", "secret-1", "eu")
        cloud.addPlug("acc-1", "p1", "Billiard 1")
        node = Preferences.userRoot().node("clubtime-plug-test-${UUID.randomUUID()}")
        app = koinApplication {
            // The extra module is listed last, so its Settings and SqlDriver definitions take
            // precedence in Koin over any of the same type from the modules before it.
            modules(platformModule(), appModule, module {
                single<Settings> { PreferencesSettings(node) }
                single<SqlDriver> { JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { TimeClubDb.Schema.create(it) } }
            })
        }
    }

    @AfterTest
    fun tearDown() {
        app.close()
        servers.forEach { it.stop(0, 0) }
        ApiConfig.baseUrlOverride = null
        System.clearProperty("clubtime.tuya.base")
        node.removeNode()
    }

    /**
     * Polls the cloud stub every 50 ms until p1 reaches the wanted state, and fails with a timeout
     * after 5 seconds.
     */
    private suspend fun plugOn(on: Boolean) = withTimeout(5_000) { while (cloud.plug("p1")!!.on != on) delay(50) }

    @Test
    fun boundPlugFollowsTheSessionAndThePowerOff() = runBlocking {
        val koin = app.koin
        assertIs<AppResult.Success<Unit>>(koin.get<AuthRepository>().loginWithGmail("owner"))
        assertTrue(koin.get<ControlManager>().takeControl(force = true).isSuccess)
        // A null region lets connect find it; the project is registered in eu here.
        assertIs<TuyaResult.Ok<TuyaRegion>>(koin.get<TuyaClient>().connect("acc-1", "secret-1", null))
        val repo = koin.get<StationRepository>()
        val bind = koin.get<BindTuyaDeviceUseCase>()
        val a = assertIs<AppResult.Success<Station>>(repo.addStation("Billiard 1", StationType.BILLIARD, 20_000, null)).data
        val b = assertIs<AppResult.Success<Station>>(repo.addStation("Billiard 2", StationType.BILLIARD, 20_000, null)).data
        koin.get<SyncManager>().syncNow() // the binding is stored on the server's station

        // One plug belongs to one station: binding it to b releases it from a.
        assertIs<AppResult.Success<Unit>>(bind.bindDevice(listOf(a, b), "p1", a.id))
        // The second bind gets the station list as observed now from the repository, not the
        // values returned when the stations were created.
        assertIs<AppResult.Success<Unit>>(bind.bindDevice(repo.observeStations().first(), "p1", b.id))
        assertEquals(mapOf(a.id to null, b.id to "p1"), repo.observeStations().first().associate { it.id to it.tuyaDeviceId })

        // Starting an hourly session on b, the station that now holds p1, must turn the plug on in
        // the cloud.
        assertIs<AppResult.Success<Unit>>(repo.startSession(b.id, PlanType.HOURLY))
        plugOn(true)
        // What the limit power-off does when the session reaches its cap.
        repo.setPower(b.id, false)
        // Switching the station's power off through the repository must switch the bound plug off
        // as well.
        plugOn(false)
    }
}
