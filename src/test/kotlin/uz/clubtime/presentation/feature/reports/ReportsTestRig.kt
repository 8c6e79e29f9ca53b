/*
 * Builds, per instance, one set of report, shift, expense, product and debt objects. They share an
 * in-memory db, a throwaway preferences node and a Dispatchers.Default scope. Tests get helpers to
 * seed sales, keep a view model's state collected, and wait for a matching state. A test holds the
 * rig as a field, calls observe on a state before awaiting it, and closes the rig afterwards.
 * Closing cancels the scope, closes the HTTP client and deletes the preferences node.
 */
package uz.clubtime.presentation.feature.reports

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.russhwolf.settings.PreferencesSettings
import io.ktor.client.HttpClient
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Instant
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.local.CategoryLocalDataSource
import uz.clubtime.data.local.DebtLocalDataSource
import uz.clubtime.data.local.ExpenseLocalDataSource
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.local.ProductLocalDataSource
import uz.clubtime.data.local.SaleLocalDataSource
import uz.clubtime.data.local.SessionLogLocalDataSource
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.local.WorkShiftLocalDataSource
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.repository.DebtRepository
import uz.clubtime.data.repository.ExpenseRepository
import uz.clubtime.data.repository.ProductRepositoryImpl
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.IdAliasStore
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.db.TimeClubDb
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.Sale
import uz.clubtime.domain.model.SaleKind
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.presentation.feature.shift.ShiftManager

/**
 * The report, shift, expense and debt wiring over an in-memory SQLite db, with Main on one thread.
 * The club has no stations (so nothing is live); the station repository answers only the two calls
 * the report and shift view models make (observeStations, sync).
 */
class ReportsTestRig : AutoCloseable {
    /**
     * Kotlin runs init blocks and property initialisers in declaration order, so this install
     * happens before any field below is built.
     */
    init { uz.clubtime.presentation.TestMain.install() }
    /**
     * A random node name keeps stored preferences from carrying over between rigs.
     */
    private val node = Preferences.userRoot().node("clubtime-reports-test-${UUID.randomUUID()}")
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The schema must exist before any data source below reads or writes.
     */
    val db = TimeClubDb(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { TimeClubDb.Schema.create(it) })
    val prefs = AppPreferences(PreferencesSettings(node)).also { uz.clubtime.core.util.ServerClock.attach(it) }
    private val client = HttpClient()
    val api = TimeClubApi(client)
    val outbox = OutboxDataSource(db)
    val control = ControlManager(api, prefs, outbox)
    val sales = SaleLocalDataSource(db, outbox)
    val logs = SessionLogLocalDataSource(db, outbox)
    val shiftsLocal = WorkShiftLocalDataSource(db)
    /**
     * The product repository records through the same sales source the report reads, so bar sales
     * show up in both.
     */
    val products = ProductRepositoryImpl(
        ProductLocalDataSource(db), outbox, sales, CategoryLocalDataSource(db), StationLocalDataSource(db), IdAliasStore(), db, control,
    )
    val expenses = ExpenseRepository(ExpenseLocalDataSource(db), outbox)
    val debts = DebtRepository(DebtLocalDataSource(db), outbox)
    val shift = ShiftManager(prefs, control, outbox, SyncStatus(prefs), scope)
    /**
     * A dynamic proxy implementing StationRepository. observeStations gives a flow of one empty
     * list, and sync returns Unit. Any other method throws UnsupportedOperationException naming
     * itself, so an unexpected call fails loudly. equals, hashCode and toString also reach this
     * handler and throw.
     */
    val stations = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(StationRepository::class.java)) { _, m, _ ->
        when (m.name) {
            "observeStations" -> flowOf(emptyList<Nothing>())
            "sync" -> Unit
            else -> throw UnsupportedOperationException(m.name)
        }
    } as StationRepository

    /**
     * Each call makes a new view model; passing the same filter carries the chosen range from one
     * to the next.
     */
    fun reportsViewModel(filter: ReportFilter = ReportFilter()) =
        ReportsViewModel(sales, products, stations, logs, shift, shiftsLocal, expenses, filter, api, debts)

    /** A game sale names its station; a counter bar sale names its product. */
    suspend fun sale(id: String, kind: SaleKind, at: Instant, amount: Long, pay: PayMethod, ref: String, name: String, qty: Int = 1) =
        if (kind == SaleKind.BAR) sales.record(Sale(id, at, kind, ref, null, amount, qty, payMethod = pay, productName = name))
        else sales.record(Sale(id, at, kind, ref, name, amount, qty, payMethod = pay))

    /** Keeps [state] observed, so the view model's repository flows run. */
    fun <S> observe(state: StateFlow<S>) { scope.launch { state.collect {} } }

    /**
     * Returns the first state matching what; if none matches within 5 s, withTimeout throws
     * TimeoutCancellationException and fails the test.
     */
    suspend fun <S> await(state: StateFlow<S>, what: (S) -> Boolean): S = withTimeout(5_000) { state.first(what) }

    override fun close() {
        // The scope is cancelled first, so no collector is still running when the client and the
        // preferences node go away.
        scope.cancel()
        client.close()
        node.removeNode()
    }
}
