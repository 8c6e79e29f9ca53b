/*
 * Starts one BackendStub per rig and builds any number of Device objects, each wired like a
 * separate install, so tests can act as different accounts against the same server. The rig's init
 * starts the stub on a free port and points ApiConfig at it. Every Device registers itself with
 * the rig, so the rig's close shuts them all down before it stops the server and clears the
 * override. Each Device has its own preferences node, in-memory SQLite database, HTTP client,
 * coroutine scope, and auth, shift and sync layers, and starts signed out. await is the shared
 * wait helper, with a ten-second default timeout.
 */
package uz.clubtime.presentation.feature.settings

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.russhwolf.settings.PreferencesSettings
import io.ktor.client.engine.java.Java
import io.ktor.server.engine.EmbeddedServer
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.util.UUID
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.withTimeout
import uz.clubtime.core.connectivity.ConnectivityMonitor
import uz.clubtime.core.network.ApiConfig
import uz.clubtime.core.network.TokenStore
import uz.clubtime.core.network.createHttpClient
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.ClubSwitch
import uz.clubtime.data.local.CategoryLocalDataSource
import uz.clubtime.data.local.DebtLocalDataSource
import uz.clubtime.data.local.ExpenseLocalDataSource
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.local.ProductLocalDataSource
import uz.clubtime.data.local.RejectedOpDataSource
import uz.clubtime.data.local.RentalItemLocalDataSource
import uz.clubtime.data.local.SaleLocalDataSource
import uz.clubtime.data.local.SessionLogLocalDataSource
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.local.StationTypeLocalDataSource
import uz.clubtime.data.local.WorkShiftLocalDataSource
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.repository.AuthRepositoryImpl
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.IdAliasStore
import uz.clubtime.data.sync.SyncManager
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.db.TimeClubDb
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.presentation.feature.shift.ShiftManager
import uz.clubtime.stub.backend.BackendStub

/** The backend stand-in on a free port, Main on one thread, and devices wired as the app wires them. */
class AccountTestRig : AutoCloseable {
    val stub = BackendStub()
    private val server: EmbeddedServer<*, *>
    /**
     * Property initializers and init blocks run in the order written, so this install happens
     * before the server is started below.
     */
    init { uz.clubtime.presentation.TestMain.install() }
    /**
     * Filled by each Device's init and walked by close.
     */
    private val devices = mutableListOf<Device>()

    init {
        // Port 0 yields a free port; the socket is closed again so the stub can bind it.
        val port = ServerSocket(0).use { it.localPort }
        server = stub.start(port)
        ApiConfig.baseUrlOverride = "http://127.0.0.1:$port/api/v1"
    }

    /** One install: its own preferences, SQLite db, HTTP client and data layer; not signed in. */
    inner class Device {
        val node: Preferences = Preferences.userRoot().node("clubtime-account-test-${UUID.randomUUID()}")
        val prefs = AppPreferences(PreferencesSettings(node)).also { uz.clubtime.core.util.ServerClock.attach(it) }
        val tokens = TokenStore(prefs)
        private val client = createHttpClient(Java.create(), tokens, prefs)
        val api = TimeClubApi(client)
        /**
         * Schema.create builds the tables in a fresh in-memory database, so each device starts
         * with an empty outbox and empty local data.
         */
        val db = TimeClubDb(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { TimeClubDb.Schema.create(it) })
        val outbox = OutboxDataSource(db)
        val rejected = RejectedOpDataSource(db)
        val expenses = ExpenseLocalDataSource(db)
        val status = SyncStatus(prefs)
        val control = ControlManager(api, prefs, outbox)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        /**
         * Each device gets its own ClubSwitch instance.
         */
        val auth = AuthRepositoryImpl(api, tokens, prefs, outbox, ClubSwitch())
        val shift = ShiftManager(prefs, control, outbox, status, scope)
        /**
         * The connectivity monitor's observe returns an empty flow, so no connectivity change ever
         * reaches SyncManager.
         */
        val sync = SyncManager(
            api, db, outbox, rejected, status, control, prefs, tokens, IdAliasStore(),
            object : ConnectivityMonitor { override fun observe() = emptyFlow<Boolean>() },
            StationLocalDataSource(db), StationTypeLocalDataSource(db), ProductLocalDataSource(db),
            CategoryLocalDataSource(db), SaleLocalDataSource(db, outbox), SessionLogLocalDataSource(db, outbox),
            expenses, DebtLocalDataSource(db), WorkShiftLocalDataSource(db), RentalItemLocalDataSource(db),
        )
        /** A club with no stations: the logout check only observes them. */
        val stations = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(StationRepository::class.java)) { _, m, _ ->
            if (m.name == "observeStations") flowOf(emptyList<Nothing>()) else throw UnsupportedOperationException(m.name)
        } as StationRepository

        /**
         * Registers the device with the rig, so the rig's close releases it even if the test never
         * does.
         */
        init { devices += this }

        /**
         * The scope is cancelled before the client is closed, so background jobs stop first; the
         * preferences node is removed last.
         */
        fun close() { scope.cancel(); client.close(); node.removeNode() }
    }

    /**
     * Returns the first state that matches what, including the current one. It fails after
     * timeoutMs, which is 10 s by default.
     */
    suspend fun <S> await(state: StateFlow<S>, timeoutMs: Long = 10_000, what: (S) -> Boolean): S =
        withTimeout(timeoutMs) { state.first(what) }

    override fun close() {
        // Devices close before the server stops, so their jobs end while the server can still
        // answer.
        devices.forEach { it.close() }
        server.stop(0, 0)
        ApiConfig.baseUrlOverride = null
    }
}
