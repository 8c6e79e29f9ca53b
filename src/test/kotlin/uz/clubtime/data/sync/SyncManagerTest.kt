/*
 * Tests the offline-first sync path with Device objects that all sign in as one owner on
 * BackendStub. Local writes go through a repository or straight into the outbox, and syncNow
 * pushes the queued ops and pulls server rows into that device's own SQLite db. Ops the server
 * refuses move to the rejected list and can be retried, while ControlManager holds the club's
 * control lock that decides whether a device may push. tearDown cancels each device's scope,
 * closes its client and removes its prefs node, then stops the stub.
 */
package uz.clubtime.data.sync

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
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonPrimitive
import uz.clubtime.core.connectivity.ConnectivityMonitor
import uz.clubtime.core.network.ApiConfig
import uz.clubtime.core.network.TokenStore
import uz.clubtime.core.network.createHttpClient
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.ServerClock
import uz.clubtime.core.util.AppResult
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
import uz.clubtime.data.repository.ExpenseRepository
import uz.clubtime.data.reservations.ReservationRepository
import uz.clubtime.db.TimeClubDb
import uz.clubtime.domain.model.ExpenseCategory
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.ReservationDraft
import uz.clubtime.domain.model.ReservationStatus
import uz.clubtime.stub.backend.BackendStub

/** Sync, control lock and reservations of two devices of one club against the backend stand-in. */
class SyncManagerTest {
    private val stub = BackendStub()
    private lateinit var server: EmbeddedServer<*, *>
    /**
     * Each Device adds itself here from init, so tearDown also releases devices created inside a
     * test body.
     */
    private val devices = mutableListOf<Device>()

    /** One install: its own prefs (device id), SQLite db and HTTP client, signed in as the club owner. */
    private inner class Device {
        val node: Preferences = Preferences.userRoot().node("clubtime-sync-test-${UUID.randomUUID()}")
        val prefs = AppPreferences(PreferencesSettings(node)).also { ServerClock.attach(it) }
        val tokens = TokenStore(prefs)
        val client = createHttpClient(Java.create(), tokens, prefs)
        val api = TimeClubApi(client)
        // IN_MEMORY gives each device its own empty database, and the schema has to exist before
        // any data source below uses it.
        val db = TimeClubDb(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { TimeClubDb.Schema.create(it) })
        val outbox = OutboxDataSource(db)
        val rejected = RejectedOpDataSource(db)
        val expenses = ExpenseLocalDataSource(db)
        val status = SyncStatus(prefs)
        val control = ControlManager(api, prefs, outbox)
        // SupervisorJob keeps one failed child from cancelling the rest; tearDown cancels the
        // whole scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val sync = SyncManager(
            api, db, outbox, rejected, status, control, prefs, tokens, IdAliasStore(),
            object : ConnectivityMonitor { override fun observe() = emptyFlow<Boolean>() },
            StationLocalDataSource(db), StationTypeLocalDataSource(db), ProductLocalDataSource(db),
            CategoryLocalDataSource(db), SaleLocalDataSource(db, outbox), SessionLogLocalDataSource(db, outbox),
            expenses, DebtLocalDataSource(db), WorkShiftLocalDataSource(db), RentalItemLocalDataSource(db),
        )

        init {
            // Every device signs in as the same owner through AuthRepositoryImpl. The sign-in must
            // succeed before the device registers for cleanup.
            runBlocking { assertIs<AppResult.Success<Unit>>(AuthRepositoryImpl(api, tokens, prefs, outbox, ClubSwitch()).loginWithGmail("owner")) }
            devices += this
        }
    }

    @BeforeTest
    fun setUp() {
        val port = ServerSocket(0).use { it.localPort }
        server = stub.start(port)
        ApiConfig.baseUrlOverride = "http://127.0.0.1:$port/api/v1"
    }

    @AfterTest
    fun tearDown() {
        devices.forEach { it.scope.cancel(); it.client.close(); it.node.removeNode() }
        server.stop(0, 0)
        ApiConfig.baseUrlOverride = null
    }

    /**
     * single() throws unless the stub holds exactly one club, so every lookup also asserts that
     * all devices joined the same club.
     */
    private val club get() = stub.clubs.values.single()

    @Test
    fun aChangeIsQueuedSentHeldByTheServerAndPulledByASecondDevice() = runBlocking {
        val a = Device()
        val added = ExpenseRepository(a.expenses, a.outbox)
            .add(25_000, ExpenseCategory.entries.first(), PayMethod.CASH, "lamp", Clock.System.now())
        val expense = assertIs<AppResult.Success<uz.clubtime.domain.model.Expense>>(added).data
        // add stored the expense locally and queued exactly one outbox op.
        assertEquals(1L, a.outbox.count())

        a.sync.syncNow()
        assertEquals(0L, a.outbox.count())
        // The stub now holds the row under the id the device generated.
        assertEquals(JsonPrimitive(25_000), club.rows("expenses")[expense.id]?.get("amount"))

        val b = Device()
        // The new device starts with an empty db, so it can only have the expense by pulling it.
        b.sync.syncNow()
        assertEquals(25_000L, assertNotNull(b.expenses.get(expense.id)).amount)
    }

    @Test
    fun aDeletedExpenseStaysDeletedAfterThePull() = runBlocking {
        val a = Device()
        val repo = ExpenseRepository(a.expenses, a.outbox)
        val added = repo.add(25_000, ExpenseCategory.entries.first(), PayMethod.CASH, "lamp", Clock.System.now())
        val expense = assertIs<AppResult.Success<uz.clubtime.domain.model.Expense>>(added).data
        a.sync.syncNow()

        // The deletion is pushed as a flag: the server keeps the row with deleted set to true, and
        // the local row stays gone after the pull.
        assertIs<AppResult.Success<Unit>>(repo.delete(expense.id))
        a.sync.syncNow()
        assertEquals(JsonPrimitive(true), club.rows("expenses")[expense.id]?.get("deleted"))
        assertNull(a.expenses.get(expense.id))
    }

    @Test
    fun aRejectedOpIsListedAndARetrySendsItAgain() = runBlocking {
        val a = Device()
        val now = Clock.System.now().toEpochMilliseconds()
        // This queues a restock for a product the server has never seen, bypassing any repository.
        a.outbox.enqueue(OpType.RESTOCK, encode(OutboxPayload(productId = "p1", addQty = 3)), now)
        a.sync.syncNow()
        // The refused op left the outbox and is kept in the rejected list together with the
        // server's reason.
        val op = a.rejected.all().single()
        assertEquals("product_not_found", op.reason)
        assertEquals(0L, a.outbox.count())

        // The product reaches the server; the retried restock now applies to it.
        a.outbox.enqueue(OpType.CREATE_PRODUCT, encode(OutboxPayload(productId = "p1", name = "Cola", stock = 2)), now)
        a.sync.syncNow()
        a.sync.retryRejected(op.id)
        assertTrue(a.rejected.all().isEmpty())
        // The creation sets stock to 2 and the retried restock adds 3, so 5 shows that the retry
        // was applied once.
        assertEquals(JsonPrimitive(5), club.rows("products")["p1"]?.get("stock"))
    }

    @Test
    fun anObserverIsRefusedWritesUntilItTakesControl() = runBlocking {
        val a = Device()
        a.sync.syncNow() // the first device to reach the club holds the lock
        val b = Device()
        // b reads the lock status first; with a holding the lock, b may not write and is not
        // marked as controller.
        assertNotNull(b.control.fetchStatus())
        assertFalse(b.control.allowWrite())
        assertFalse(b.prefs.isController)

        assertTrue(b.control.takeControl(force = true).isSuccess)
        assertTrue(b.control.allowWrite())

        // The old controller's next push is refused and it turns observer.
        a.outbox.enqueue(OpType.NOTIFY_EVENT, encode(OutboxPayload(telegramText = "hi")), 0)
        a.sync.syncNow()
        assertFalse(a.control.allowWrite())
        // The refused push leaves the op queued, so the count is still 1.
        assertEquals(1L, a.outbox.count())
    }

    @Test
    fun aReservationCreatedIsListedAndCancelled() = runBlocking {
        val a = Device()
        // The repository is built from the API, sync status and scope without an outbox, so add
        // returns the server's reservation without a syncNow.
        val repo = ReservationRepository(a.api, a.status, a.scope)
        val draft = ReservationDraft(stationId = "s1", customerName = "Ali", startsAt = Clock.System.now() + 2.hours, durationMin = 60)
        val created = assertIs<AppResult.Success<uz.clubtime.domain.model.Reservation>>(repo.add(draft)).data
        // items already lists the new reservation right after add, before any refresh.
        assertEquals(listOf(created.id), repo.items.value.map { it.id })

        assertIs<AppResult.Success<Unit>>(repo.cancel(created.id))
        assertIs<AppResult.Success<Unit>>(repo.refresh(force = true))
        // Exactly one reservation remains after the forced refresh, now CANCELLED, so cancel keeps
        // the row with a new status instead of removing it.
        assertEquals(ReservationStatus.CANCELLED, repo.items.value.single().status)
    }
}
