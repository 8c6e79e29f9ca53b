/*
 * Builds one set of bar collaborators that share an in-memory database, a preference node, an
 * outbox, a ControlManager and one ProductRepositoryImpl. View models from barViewModel and
 * crudViewModel therefore work on the same data. A test creates the rig, makes view models and
 * calls observe on their state so repository flows start. It then waits with await and calls close
 * at the end, which cancels the scope, closes the HTTP client and deletes the preference node.
 */
package uz.clubtime.presentation.feature.bar

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.russhwolf.settings.PreferencesSettings
import io.ktor.client.HttpClient
import java.util.UUID
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.local.CategoryLocalDataSource
import uz.clubtime.data.local.DebtLocalDataSource
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.local.ProductLocalDataSource
import uz.clubtime.data.local.SaleLocalDataSource
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.repository.DebtRepository
import uz.clubtime.data.repository.ProductRepositoryImpl
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.IdAliasStore
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.db.TimeClubDb
import uz.clubtime.presentation.feature.shift.ShiftManager

/**
 * The program's own bar wiring over an in-memory SQLite db, with Main on a single thread for the
 * view models. The backend is never reached: event notifications are switched off.
 */
class BarTestRig : AutoCloseable {
    /**
     * Installing TestMain first puts Main on the Swing thread before any view model here is
     * created.
     */
    init { uz.clubtime.presentation.TestMain.install() }
    /**
     * A random node name keeps rigs from reading each other's preferences.
     */
    private val node = Preferences.userRoot().node("clubtime-bar-test-${UUID.randomUUID()}")
    /**
     * SupervisorJob keeps one failed collector from cancelling the others; Default runs the
     * collectors off Main.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val db = TimeClubDb(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { TimeClubDb.Schema.create(it) })
    val prefs = AppPreferences(PreferencesSettings(node)).also { uz.clubtime.core.util.ServerClock.attach(it) }.apply { notifKirim = false; notifEdit = false; notifSale = false }
    private val client = HttpClient()
    val api = TimeClubApi(client)
    val outbox = OutboxDataSource(db)
    val control = ControlManager(api, prefs, outbox)
    val productsLocal = ProductLocalDataSource(db)
    val sales = SaleLocalDataSource(db, outbox)
    val products = ProductRepositoryImpl(
        productsLocal, outbox, sales, CategoryLocalDataSource(db), StationLocalDataSource(db), IdAliasStore(), db, control,
    )
    val subscription = SubscriptionManager(api, prefs)
    /**
     * ShiftManager runs in the rig's scope, so its work stops when close cancels that scope.
     */
    val shift = ShiftManager(prefs, control, outbox, SyncStatus(prefs), scope)
    val debts = DebtRepository(DebtLocalDataSource(db), outbox)
    val tracker = PendingSaleTracker()

    fun barViewModel() = BarViewModel(
        productRepository = products, subscriptionManager = subscription, appPreferences = prefs, api = api,
        shiftManager = shift, pendingSaleTracker = tracker, controlManager = control,
        printerBridge = uz.clubtime.core.print.NoopPrinterBridge(), debtRepository = debts,
    )

    fun crudViewModel() = ProductCrudViewModel(products, subscription, prefs, api, control)

    /** Keeps [state] observed, so the view model's repository flows run. */
    fun <S> observe(state: StateFlow<S>) { scope.launch { state.collect {} } }

    /**
     * Returns the first state for which what holds, failing with a timeout after 5 seconds.
     */
    suspend fun <S> await(state: StateFlow<S>, what: (S) -> Boolean): S = withTimeout(5_000) { state.first(what) }

    /**
     * The scope is cancelled first so collectors stop, then the client is released and the
     * preference node deleted.
     */
    override fun close() {
        scope.cancel()
        client.close()
        node.removeNode()
    }
}
