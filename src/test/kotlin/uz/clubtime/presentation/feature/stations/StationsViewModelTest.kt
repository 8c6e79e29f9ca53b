/*
 * Exercises StationsViewModel and StationRepositoryImpl with the program's real repositories, each
 * over its own in-memory SQLite database and Ktor client, against one BackendStub server on a free
 * port. A Device is one install: its own preferences node, tokens, client, db, outbox, sync and
 * control managers and background scope. Creating a Device logs in as "owner" and runs a sync, and
 * open() builds the view model and keeps its state collected. Tests send StationsEvents, wait with
 * until, then check the session log, sales, stock, debts and outbox. clubs and models record every
 * device and view model so tearDown can cancel their scopes, close clients and remove preferences
 * before stopping the server.
 */
package uz.clubtime.presentation.feature.stations

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.russhwolf.settings.PreferencesSettings
import io.ktor.client.engine.java.Java
import io.ktor.server.engine.EmbeddedServer
import java.net.ServerSocket
import java.util.UUID
import java.util.prefs.Preferences
import androidx.lifecycle.viewModelScope
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.compose.KoinApplication
import org.koin.dsl.module
import uz.clubtime.core.connectivity.ConnectivityMonitor
import uz.clubtime.core.i18n.EnStrings
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.network.ApiConfig
import uz.clubtime.core.network.TokenStore
import uz.clubtime.core.network.createHttpClient
import uz.clubtime.core.notify.Notifier
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.print.NoopPrinterBridge
import uz.clubtime.core.review.ReviewPrompt
import uz.clubtime.core.review.StoreReview
import uz.clubtime.core.theme.TimeClubTheme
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
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.SaleKind
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.usecase.ComputeBillUseCase
import uz.clubtime.presentation.components.CardAction
import uz.clubtime.presentation.feature.shift.ShiftManager
import uz.clubtime.presentation.mvi.UserMessage
import uz.clubtime.stub.backend.BackendStub

/**
 * Sessions through [StationsViewModel] with the program's own repositories over a real SQLite
 * database, signed in to the backend stand-in.
 */
class StationsViewModelTest {
    private val stub = BackendStub()
    private lateinit var server: EmbeddedServer<*, *>
    /**
     * Every Device made in a test, so tearDown can release its scope, client and preferences node.
     */
    private val clubs = mutableListOf<Device>()
    /**
     * Every view model opened, so tearDown can cancel its viewModelScope.
     */
    private val models = mutableListOf<StationsViewModel>()

    /** One install signed in as the club owner, with its db, repositories and the view model. */
    private inner class Device {
        // A random node name gives each Device its own stored settings, even when a test makes
        // two.
        val node: Preferences = Preferences.userRoot().node("clubtime-stations-test-${UUID.randomUUID()}")
        val prefs = AppPreferences(PreferencesSettings(node)).also { uz.clubtime.core.util.ServerClock.attach(it) }
        val tokens = TokenStore(prefs)
        val client = createHttpClient(Java.create(), tokens, prefs)
        val api = TimeClubApi(client)
        // Each Device has its own in-memory database, so two Devices share only what goes through
        // the server.
        val db = TimeClubDb(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { TimeClubDb.Schema.create(it) })
        val outbox = OutboxDataSource(db)
        // Background scope for the repository, shift, reservations and reminders. With a
        // SupervisorJob, one failing child does not cancel the rest; tearDown cancels the scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val status = SyncStatus(prefs)
        val control = ControlManager(api, prefs, outbox)
        val stationsLocal = StationLocalDataSource(db)
        val products = ProductLocalDataSource(db)
        val sales = SaleLocalDataSource(db, outbox)
        val logs = SessionLogLocalDataSource(db, outbox)
        val notifications = NotificationLocalDataSource(db)
        // The connectivity monitor's flow never emits, and the same data sources over this
        // Device's db are handed to sync and to the repositories.
        val sync = SyncManager(
            api, db, outbox, RejectedOpDataSource(db), status, control, prefs, tokens, IdAliasStore(),
            object : ConnectivityMonitor { override fun observe() = emptyFlow<Boolean>() },
            stationsLocal, StationTypeLocalDataSource(db), products, CategoryLocalDataSource(db), sales, logs,
            ExpenseLocalDataSource(db), DebtLocalDataSource(db), WorkShiftLocalDataSource(db), RentalItemLocalDataSource(db),
        )
        val tuya = TuyaClient(Java.create(), prefs)
        val plugs = PlugController(tuya, TuyaLanClient(), TuyaLanRegistry(prefs), prefs)
        val repo = StationRepositoryImpl(
            stationsLocal, outbox, sales, products, logs, tuya, PlugEventBus(), plugs, notifications, scope, prefs,
            IdAliasStore(), StationTypeLocalDataSource(db), StationDesignLocalDataSource(db), control, api,
        )
        val shift = ShiftManager(prefs, control, outbox, status, scope)
        val debts = DebtRepository(DebtLocalDataSource(db), outbox)
        // Set by open(); used only after a test calls it.
        lateinit var vm: StationsViewModel

        init {
            runBlocking {
                // The login must succeed or the Device fails to build; the sync then pulls the
                // club's data into the local db.
                assertIs<AppResult.Success<Unit>>(AuthRepositoryImpl(api, tokens, prefs, outbox, ClubSwitch()).loginWithGmail("owner"))
                sync.syncNow()
            }
            // A Device is added for cleanup only after login and sync have finished.
            clubs += this
        }

        /** The view model, observed for the whole test as a screen would. */
        fun open(): StationsViewModel {
            // Each call builds a new view model over this Device's repositories and replaces vm.
            vm = StationsViewModel(
                stations = repo,
                products = ProductRepositoryImpl(products, outbox, sales, CategoryLocalDataSource(db), stationsLocal, IdAliasStore(), db, control),
                auth = prefs,
                billing = SubscriptionManager(api, prefs),
                sync = sync,
                printer = NoopPrinterBridge(),
                shift = shift,
                control = control,
                tuya = tuya,
                reservations = ReservationRepository(api, status, scope),
                rentals = RentalRepository(api, RentalItemLocalDataSource(db), stationsLocal),
                reviewPrompt = ReviewPrompt(prefs, object : StoreReview { override fun request() {} }, logs),
                debts = debts,
                reminders = ReminderWatcher(repo, object : Notifier { override fun postReminder(key: String, title: String, body: String) {} }, prefs, notifications, SubscriptionManager(api, prefs), scope, plugs),
            )
            // Collecting in the Device's scope keeps the state flowing until tearDown cancels that
            // scope.
            scope.launch { vm.state.collect {} }
            models += vm
            return vm
        }

        // Adds a PlayStation station through the repository and returns its id; any result other
        // than Success fails the test.
        suspend fun addStation(name: String): String =
            assertIs<AppResult.Success<uz.clubtime.domain.model.Station>>(
                repo.addStation(name, StationType.PLAYSTATION, 12_000, null, "PS"),
            ).data.id
    }

    /** Waits until the view model's state matches. */
    private suspend fun StationsViewModel.until(p: (StationsState) -> Boolean): StationsState =
        withTimeout(10_000) { state.first(p) }

    @BeforeTest
    fun setUp() {
        // Runs before each test, ahead of the server start and of any Device.
        uz.clubtime.presentation.TestMain.install()
        val port = ServerSocket(0).use { it.localPort }
        server = stub.start(port)
        ApiConfig.baseUrlOverride = "http://127.0.0.1:$port/api/v1"
    }

    @AfterTest
    fun tearDown() {
        // View model scopes are cancelled first, then each Device's scope, client and preferences,
        // and the server stops last.
        models.forEach { it.viewModelScope.cancel() }
        clubs.forEach { it.scope.cancel(); it.client.close(); it.node.removeNode() }
        server.stop(0, 0)
        ApiConfig.baseUrlOverride = null
    }

    /** A session's bar items come off the product's stock, and the next sync keeps it so; a return puts one back. */
    @Test
    fun aSessionsBarItemsStayOffTheStockAfterASync() = runBlocking {
        val club = Device()
        val id = club.addStation("PS 1")
        val productRepo = ProductRepositoryImpl(club.products, club.outbox, club.sales, CategoryLocalDataSource(club.db), club.stationsLocal, IdAliasStore(), club.db, club.control)
        // The product starts with 10 in stock: selling 3 leaves 10 − 3 = 7, and a line of −1
        // brings it back to 8.
        val cola = assertIs<AppResult.Success<Product>>(productRepo.addProduct(Product("cola", "Cola", "", 5_000, 3_000, "dona", 1.0, 10))).data.id
        // This test calls the repository directly, with no view model.
        club.repo.startSession(id, PlanType.HOURLY, null, null)
        club.repo.addBarLine(id, cola, 3, 5_000)
        // Syncing after the sale checks that the server's reply does not put the stock back.
        club.sync.syncNow()
        assertEquals(7, club.products.get(cola)?.stock)
        club.repo.addBarLine(id, cola, -1, 5_000)
        club.sync.syncNow()
        assertEquals(8, club.products.get(cola)?.stock)
    }

    @Test
    fun aSessionIsStartedPausedCappedAndCheckedOutWithCash() = runBlocking {
        val club = Device()
        val id = club.addStation("PS 1")
        club.products.upsert(Product("cola", "Cola", "", 5_000, 3_000, "dona", 1.0, 10))
        // The shift must be open before sessions can start; start() reports true on success.
        assertTrue(club.shift.start())
        val vm = club.open()

        // The session starts half an hour back, so there is already time to bill.
        vm.onEvent(StationsEvent.StartAt(id, PlanType.HOURLY, ServerClock.now() - 30.minutes))
        vm.until { it.station(id)?.state == SessionState.RUNNING }

        vm.onEvent(StationsEvent.Pause(id))
        vm.until { it.station(id)?.session?.pausedAt != null }
        vm.onEvent(StationsEvent.Action(id, CardAction.RESUME))
        vm.until { it.station(id)?.session?.pausedAt == null }

        vm.onEvent(StationsEvent.SetMoneyCap(id, 20_000, 5))
        vm.until { it.station(id)?.session?.cap?.amount == 20_000L }
        // Extending the cap adds to it: 20_000 + 10_000 = 30_000.
        vm.onEvent(StationsEvent.ExtendCap(id, addAmount = 10_000))
        vm.until { it.station(id)?.session?.cap?.amount == 30_000L }

        vm.onEvent(StationsEvent.AddBar(id, "cola", 2, 5_000))
        val before = vm.until { it.station(id)?.session?.barTab?.isNotEmpty() == true }.station(id)!!

        // The bill the use case gives for the closing instant is what the books must hold.
        val end = ServerClock.now()
        // The bill is computed for the same end instant and discount that Checkout gets, so the
        // two must agree exactly.
        val bill = ComputeBillUseCase()(before, before.session!!.copy(discount = 1_000), end)
        vm.onEvent(StationsEvent.Checkout(id, PayMethod.CASH, discount = 1_000, endedAt = end))
        vm.until { it.station(id)?.state == SessionState.FREE }

        val log = club.logs.observe().first().single()
        assertEquals(PayMethod.CASH, log.payMethod)
        // The log stores the time charge with the discount already taken off.
        assertEquals(bill.timeCharge - bill.effectiveDiscount, log.timeCharge)
        // Two colas at 5_000 each: 2 × 5_000 = 10_000.
        assertEquals(10_000L, log.barTotal)
        assertEquals(bill.effectiveDiscount, log.discount)
        val sold = club.sales.observe().first()
        // All sale rows together make up the bill's total.
        assertEquals(bill.total, sold.sumOf { it.amount })
        assertTrue(sold.all { it.payMethod == PayMethod.CASH })
        assertEquals(2, sold.single { it.kind == SaleKind.BAR }.qty)
    }

    /**
     * Checkout on debt from the sheet: without a debtor's name nothing is closed; with one, the books
     * hold the total the sheet shows at the click, split into the part paid now and the debt.
     */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aCheckoutOnDebtNeedsANameAndBooksTheShownTotal() = runComposeUiTest {
        val club = Device()
        val id = runBlocking { club.addStation("PS 1") }
        assertTrue(runBlocking { club.shift.start() })
        val vm = club.open()
        // The real device clock is saved here and restored in finally.
        val deviceClock = ServerClock.deviceNowMs
        var at = ServerClock.now()
        // The clock now reads `at`, so the test decides when time moves on.
        ServerClock.deviceNowMs = { at.toEpochMilliseconds() }
        try {
            vm.onEvent(StationsEvent.StartAt(id, PlanType.HOURLY, at - 30.minutes))
            // The first one-off event must confirm the start before the sheets are shown.
            assertEquals(UserMessage.SESSION_STARTED, runBlocking { withTimeout(10_000) { vm.events.first() } })
            vm.onEvent(StationsEvent.Action(id, CardAction.STOP))
            setContent {
                CompositionLocalProvider(LocalStrings provides EnStrings) {
                    TimeClubTheme {
                        // The sheet gets the debt repository through Koin.
                        KoinApplication(application = { modules(module { single { club.debts } }) }) {
                            StationActionSheets(vm.state.collectAsState().value, vm::onEvent)
                        }
                    }
                }
            }
            // Picks checkout on debt, then stops with no name: the name error shows and the
            // session stays open.
            onNodeWithText(EnStrings.debtsTitle).performClick()
            onNodeWithText(EnStrings.actionStop).performClick()
            onNodeWithText(EnStrings.debtNameRequired).assertExists()
            assertNotNull(vm.state.value.station(id)?.session)

            // Ten minutes pass while the debtor's name and the part paid now are typed.
            at += 10.minutes
            onAllNodes(hasSetTextAction())[0].performTextInput("Ali")
            // The first field gets the debtor's name and the third the 2000 paid now.
            onAllNodes(hasSetTextAction())[2].performTextInput("2000")
            // Advances the test's main clock by two seconds, letting time-driven UI updates run
            // before the shown bill is read.
            mainClock.advanceTimeBy(2_000)
            // Finds the node whose text contains the current-bill label without its currency, then
            // keeps only the digits after the first colon.
            val shown = onNodeWithText(EnStrings.currentBill.replace(" UZS", ""), substring = true)
                .fetchSemanticsNode().config[SemanticsProperties.Text].single().text.substringAfter(":").filter { it.isDigit() }.toLong()
            onNodeWithText(EnStrings.actionStop).performClick()
            runBlocking {
                vm.until { it.station(id)?.state == SessionState.FREE }
                // The sales booked add up to the total shown at the click.
                assertEquals(shown, club.sales.observe().first().sumOf { it.amount })
                // The debt is the shown total less the 2_000 paid now.
                assertEquals(shown - 2_000, withTimeout(10_000) { club.debts.observeBalances().first { b -> b.any { it.balance > 0 } } }.single().balance)
            }
        } finally {
            // Restoring the clock in finally keeps later tests on real time, even after a failure.
            ServerClock.deviceNowMs = deviceClock
        }
    }

    @Test
    fun aRunningSessionIsTransferredToAFreeStation() = runBlocking {
        val club = Device()
        val from = club.addStation("PS 1")
        val to = club.addStation("PS 2")
        club.shift.start()
        val vm = club.open()
        // Starts now, with no start time given.
        vm.onEvent(StationsEvent.StartSession(from, PlanType.HOURLY, null))
        vm.until { it.station(from)?.session != null }

        vm.onEvent(StationsEvent.TransferTo(from, to))
        val s = vm.until { it.station(to)?.session != null }
        // The source station has no session left and is free.
        assertNull(s.station(from)?.session)
        assertEquals(SessionState.FREE, s.station(from)?.state)
    }

    /** A plan change leaves earlier pauses in the old segment: the new one is billed for all its own time. */
    @Test
    fun aPlanChangeBillsTheNewSegmentWithoutTheEarlierPauses() = runBlocking {
        val club = Device()
        val id = club.addStation("PS 1")
        club.shift.start()
        val vm = club.open()
        vm.onEvent(StationsEvent.StartAt(id, PlanType.HOURLY, ServerClock.now() - 30.minutes))
        val running = vm.until { it.station(id)?.state == SessionState.RUNNING }.station(id)!!
        // Ten minutes of the first half hour were paused.
        club.stationsLocal.upsert(running.copy(session = running.session!!.copy(pausedSeconds = 600)))
        vm.until { it.station(id)?.session?.pausedSeconds == 600L }

        vm.onEvent(StationsEvent.ChangePlan(id, PlanType.VIP))
        val changed = vm.until { it.station(id)?.session?.plan == PlanType.VIP }.station(id)!!
        val s = changed.session!!
        // Twenty minutes after the rate change, both bills cover the same stretch.
        val later = s.rateChangedAt!! + 20.minutes
        val unpaused = s.copy(pausedSeconds = 0, pausedSecondsAtChange = 0)
        // Clearing the pauses does not change the new segment's charge, so the ten paused minutes
        // stay with the old plan.
        assertEquals(ComputeBillUseCase()(changed, unpaused, later).timeCharge, ComputeBillUseCase()(changed, s, later).timeCharge)
    }

    /** A pause that runs across a plan change and a transfer counts once when play resumes. */
    @Test
    fun aPauseAcrossAPlanChangeAndATransferCountsOnce() = runBlocking {
        val club = Device()
        val id = club.addStation("PS 1")
        val to = club.addStation("PS 2")
        club.shift.start()
        val vm = club.open()
        vm.onEvent(StationsEvent.StartAt(id, PlanType.HOURLY, ServerClock.now() - 30.minutes))
        val running = vm.until { it.station(id)?.state == SessionState.RUNNING }.station(id)!!
        // Paused ten minutes ago.
        club.stationsLocal.upsert(running.copy(state = SessionState.PAUSED, session = running.session!!.copy(pausedAt = ServerClock.now() - 10.minutes)))
        vm.until { it.station(id)?.session?.pausedAt != null }

        vm.onEvent(StationsEvent.ChangePlan(id, PlanType.VIP))
        vm.until { it.station(id)?.session?.plan == PlanType.VIP }
        vm.onEvent(StationsEvent.TransferTo(id, to))
        vm.until { it.station(to)?.session != null }
        vm.onEvent(StationsEvent.Action(to, CardAction.RESUME))
        val paused = vm.until { it.station(to)?.state == SessionState.RUNNING }.station(to)!!.session!!.pausedSeconds
        // Ten minutes with up to a minute of slack for the test's run; a pause counted twice would
        // come to about twenty.
        assertTrue(paused in 600L..660L, "paused $paused s")
    }

    /** The rules that refuse a write: closed shift, a clashing manual session, another device in control. */
    @Test
    fun writesAreRefusedByTheShiftAClashOrAnotherControllingDevice() = runBlocking {
        val club = Device()
        val id = club.addStation("PS 1")
        val vm = club.open()

        // No open shift: the start is held and the shift block shown.
        vm.onEvent(StationsEvent.StartSession(id, PlanType.HOURLY, null))
        // The start is held and shiftBlocked is set, with no session added.
        assertTrue(vm.until { it.shiftBlocked }.station(id)?.session == null)

        // A manual session over a logged one is refused; the clash is shown and nothing is added.
        club.prefs.workShiftStartedAt = (ServerClock.now() - 3.hours).epochSeconds
        club.shift.reload()
        val start = ServerClock.now() - 50.minutes
        vm.onEvent(StationsEvent.StartAt(id, PlanType.HOURLY, start))
        vm.until { it.station(id)?.session != null }
        // The logged session runs from start to start + 20 minutes.
        vm.onEvent(StationsEvent.Checkout(id, PayMethod.CASH, endedAt = start + 20.minutes))
        vm.until { it.station(id)?.session == null }
        // The manual session, from start + 10 to start + 40 minutes, overlaps the logged one by
        // ten minutes.
        vm.onEvent(StationsEvent.AddManualSession(id, start + 10.minutes, start + 40.minutes, PlanType.HOURLY, PayMethod.CASH, 6_000))
        assertNotNull(vm.until { it.manualClash != null }.manualClash)
        // Still one log: the clashing manual session was not added.
        assertEquals(1, club.logs.observe().first().size)

        // A second device of the club is an observer: its start changes nothing and queues nothing.
        club.sync.syncNow()
        val other = Device()
        // The second Device signs in to the same club but has no write control.
        assertFalse(other.control.allowWrite())
        other.prefs.workShiftStartedAt = ServerClock.now().epochSeconds
        other.shift.reload()
        val otherVm = other.open()
        otherVm.until { it.station(id) != null }
        // Even with force set, the start is refused with not_controller.
        otherVm.onEvent(StationsEvent.StartSession(id, PlanType.HOURLY, null, force = true))
        assertEquals("not_controller", otherVm.until { it.actionError != null }.actionError)
        assertNull(otherVm.state.value.station(id)?.session)
        // Nothing was queued for the server either.
        assertEquals(0L, other.outbox.count())
    }
}
