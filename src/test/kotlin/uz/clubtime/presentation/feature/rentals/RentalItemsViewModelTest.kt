/*
 * Runs a rental from catalog to bill end to end. A BackendStub server on a free local port answers
 * the HTTP API; the test signs in, syncs, adds a rental item through RentalItemsViewModel, rents
 * it on a running billiard session through StationsViewModel, and checks out. The fields build the
 * real object graph by hand on one in-memory SQLite db and one preferences node, all sharing a
 * Dispatchers.Default scope. setUp must run before any network call, since it starts the stub and
 * points ApiConfig.baseUrlOverride at it.
 */
package uz.clubtime.presentation.feature.rentals

import androidx.lifecycle.viewModelScope
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.russhwolf.settings.PreferencesSettings
import io.ktor.client.engine.java.Java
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
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import uz.clubtime.core.connectivity.ConnectivityMonitor
import uz.clubtime.core.network.ApiConfig
import uz.clubtime.core.network.TokenStore
import uz.clubtime.core.network.createHttpClient
import uz.clubtime.core.notify.Notifier
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.print.NoopPrinterBridge
import uz.clubtime.core.review.ReviewPrompt
import uz.clubtime.core.review.StoreReview
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ClubSwitch
import uz.clubtime.core.util.ServerClock
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.local.CategoryLocalDataSource
import uz.clubtime.data.local.DebtLocalDataSource
import uz.clubtime.data.local.ExpenseLocalDataSource
import uz.clubtime.data.local.NotificationLocalDataSource
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.local.ProductLocalDataSource
import uz.clubtime.data.local.RejectedOpDataSource
import uz.clubtime.data.local.RentalItemLocalDataSource
import uz.clubtime.data.local.SaleLocalDataSource
import uz.clubtime.data.local.SessionLogLocalDataSource
import uz.clubtime.data.local.StationDesignLocalDataSource
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.local.StationTypeLocalDataSource
import uz.clubtime.data.local.WorkShiftLocalDataSource
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.repository.AuthRepositoryImpl
import uz.clubtime.data.repository.DebtRepository
import uz.clubtime.data.repository.ProductRepositoryImpl
import uz.clubtime.data.repository.RentalRepository
import uz.clubtime.data.repository.StationRepositoryImpl
import uz.clubtime.data.reservations.ReservationRepository
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.IdAliasStore
import uz.clubtime.data.sync.SyncManager
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.data.tuya.PlugController
import uz.clubtime.data.tuya.PlugEventBus
import uz.clubtime.data.tuya.TuyaClient
import uz.clubtime.data.tuya.lan.TuyaLanClient
import uz.clubtime.data.tuya.lan.TuyaLanRegistry
import uz.clubtime.db.TimeClubDb
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.SaleKind
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.usecase.ComputeBillUseCase
import uz.clubtime.presentation.feature.shift.ShiftManager
import uz.clubtime.presentation.feature.stations.ReminderWatcher
import uz.clubtime.presentation.feature.stations.StationsEvent
import uz.clubtime.presentation.feature.stations.StationsViewModel
import uz.clubtime.stub.backend.BackendStub

/** A rental item added through the catalog and rented on a running session, signed in to the backend stand-in. */
class RentalItemsViewModelTest {
    /**
     * Assigned in setUp once a free port is known.
     */
    private lateinit var server: EmbeddedServer<*, *>
    /**
     * A random node name keeps each run's stored preferences apart; tearDown removes the node.
     */
    private val node = Preferences.userRoot().node("clubtime-rentals-test-${UUID.randomUUID()}")
    /**
     * ServerClock is attached to these preferences; the test later reads its time with
     * ServerClock.now().
     */
    private val prefs = AppPreferences(PreferencesSettings(node)).also { ServerClock.attach(it) }
    private val tokens = TokenStore(prefs)
    private val client = createHttpClient(Java.create(), tokens, prefs)
    private val api = TimeClubApi(client)
    /**
     * The schema is created on the driver before the db is used; the in-memory data lives only as
     * long as the driver.
     */
    private val db = TimeClubDb(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { TimeClubDb.Schema.create(it) })
    private val outbox = OutboxDataSource(db)
    /**
     * SupervisorJob keeps one failing child from cancelling the other collectors on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val status = SyncStatus(prefs)
    private val control = ControlManager(api, prefs, outbox)
    private val stationsLocal = StationLocalDataSource(db)
    private val products = ProductLocalDataSource(db)
    private val sales = SaleLocalDataSource(db, outbox)
    private val logs = SessionLogLocalDataSource(db, outbox)
    private val notifications = NotificationLocalDataSource(db)
    private val sync = SyncManager(
        api, db, outbox, RejectedOpDataSource(db), status, control, prefs, tokens, IdAliasStore(),
        object : ConnectivityMonitor { override fun observe() = emptyFlow<Boolean>() },
        stationsLocal, StationTypeLocalDataSource(db), products, CategoryLocalDataSource(db), sales, logs,
        ExpenseLocalDataSource(db), DebtLocalDataSource(db), WorkShiftLocalDataSource(db), RentalItemLocalDataSource(db),
    )
    private val tuya = TuyaClient(Java.create(), prefs)
    private val plugs = PlugController(tuya, TuyaLanClient(), TuyaLanRegistry(prefs), prefs)
    /**
     * The station repository shares the db, outbox, scope and preferences with the sync manager.
     */
    private val stations = StationRepositoryImpl(
        stationsLocal, outbox, sales, products, logs, tuya, PlugEventBus(), plugs, notifications, scope, prefs,
        IdAliasStore(), StationTypeLocalDataSource(db), StationDesignLocalDataSource(db), control, api,
    )
    /**
     * The rental repository talks to the API, so the catalog item reaches the stub, as the test
     * asserts.
     */
    private val rentals = RentalRepository(api, RentalItemLocalDataSource(db), stationsLocal)
    private val shift = ShiftManager(prefs, control, outbox, status, scope)
    /**
     * Every view model made here is recorded so tearDown can cancel its viewModelScope.
     */
    private val models = mutableListOf<androidx.lifecycle.ViewModel>()

    /**
     * No-op printer, store review and notifier keep the view model headless. The result is
     * registered in models, and its state is collected on the shared scope so its flows run.
     */
    private fun stationsViewModel() = StationsViewModel(
        stations = stations,
        products = ProductRepositoryImpl(products, outbox, sales, CategoryLocalDataSource(db), stationsLocal, IdAliasStore(), db, control),
        auth = prefs, billing = SubscriptionManager(api, prefs), sync = sync,
        printer = NoopPrinterBridge(), shift = shift, control = control, tuya = tuya,
        reservations = ReservationRepository(api, status, scope), rentals = rentals,
        reviewPrompt = ReviewPrompt(prefs, object : StoreReview { override fun request() {} }, logs),
        debts = DebtRepository(DebtLocalDataSource(db), outbox),
        reminders = ReminderWatcher(stations, object : Notifier { override fun postReminder(key: String, title: String, body: String) {} }, prefs, notifications, SubscriptionManager(api, prefs), scope, plugs),
    ).also { models += it; scope.launch { it.state.collect {} } }

    /**
     * Waits up to 10 s for the first state that matches; a StateFlow replays its current value, so
     * a state that already matches returns at once.
     */
    private suspend fun <S> StateFlow<S>.until(p: (S) -> Boolean): S = withTimeout(10_000) { first(p) }

    @BeforeTest
    fun setUp() = runBlocking<Unit> {
        // Installed first, before any view model is made, as ReportsTestRig also does in its init.
        uz.clubtime.presentation.TestMain.install()
        // Port 0 makes the OS pick a free port; the socket is closed before the stub binds to it.
        val port = ServerSocket(0).use { it.localPort }
        server = BackendStub().start(port)
        ApiConfig.baseUrlOverride = "http://127.0.0.1:$port/api/v1"
        // Sign-in must succeed; if it does not, assertIs fails the setup and every test.
        assertIs<AppResult.Success<Unit>>(AuthRepositoryImpl(api, tokens, prefs, outbox, ClubSwitch()).loginWithGmail("owner"))
        // Pulls the signed-in club's data into the local db before the test runs.
        sync.syncNow()
    }

    @AfterTest
    fun tearDown() {
        // View model scopes are cancelled before the shared scope and the client they rely on.
        models.forEach { it.viewModelScope.cancel() }
        scope.cancel()
        client.close()
        node.removeNode()
        server.stop(0, 0)
        // Clearing the global override keeps later tests from calling a stopped server.
        ApiConfig.baseUrlOverride = null
    }

    @Test
    fun anItemAddedToTheCatalogIsRentedOnASessionAndBilled() = runBlocking<Unit> {
        // The catalog's state is collected on the shared scope so its item list and busy counts
        // update.
        val catalog = RentalItemsViewModel(rentals, stations).also { models += it; scope.launch { it.state.collect {} } }
        catalog.onEvent(RentalItemsEvent.New)
        // Edit applies the lambda to the draft opened by New: an item named Cue at 10 000 an hour,
        // with 2 units.
        catalog.onEvent(RentalItemsEvent.Edit { copy(name = "Cue", rateHourly = 10_000, quantity = 2) })
        catalog.onEvent(RentalItemsEvent.Save)
        // The item is listed and the editor is closed once the save has finished.
        val item = catalog.state.until { it.items.isNotEmpty() && it.editor == null }.items.single()
        assertEquals(listOf("Cue"), api.getRentalItems().map { it.name })

        val id = assertIs<AppResult.Success<Station>>(stations.addStation("Table 1", StationType.BILLIARD, 12_000, null, "B")).data.id
        // start returns true when the shift opens; checkout would be refused without one.
        assertTrue(shift.start())
        val vm = stationsViewModel()
        // The session starts 30 minutes in the past, so it is already running when the rental is
        // added.
        vm.onEvent(StationsEvent.StartAt(id, PlanType.HOURLY, ServerClock.now() - 30.minutes))
        // Waits until the session runs and the rental catalog is loaded before renting.
        vm.state.until { it.station(id)?.state == SessionState.RUNNING && it.rentalItems.isNotEmpty() }
        vm.onEvent(StationsEvent.AddRental(id, item.id, 1))
        val before = vm.state.until { it.station(id)?.session?.rentals?.isNotEmpty() == true }.station(id)!!
        // One of the two units is out, so the catalog counts 1 as busy for this item.
        assertEquals(1, catalog.state.until { it.busy.isNotEmpty() }.busy[item.id])

        // Half an hour of the cue at 10 000 an hour is on the bill and booked as a rental sale.
        val end = ServerClock.now() + 30.minutes
        // The rental starts now and ends at end, 30 minutes later: 0.5 h × 10 000 = 5 000.
        val bill = ComputeBillUseCase()(before, before.session!!, end)
        assertEquals(5_000, bill.rentalTotal)
        // Checking out at the same end keeps the recorded totals equal to the bill computed above.
        vm.onEvent(StationsEvent.Checkout(id, PayMethod.CASH, endedAt = end))
        vm.state.until { it.station(id)?.state == SessionState.FREE }
        // The session log stores the same rental total.
        assertEquals(5_000, logs.observe().first().single().rentalTotal)
        val sold = sales.observe().first()
        assertEquals(5_000, sold.single { it.kind == SaleKind.RENT }.amount)
        // The game sale plus the rental sale add up to the bill's total.
        assertEquals(bill.total, sold.sumOf { it.amount })
    }
}
