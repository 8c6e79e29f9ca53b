/*
 * Drives ReservationsViewModel and ReservationRepository over real HTTP against a BackendStub
 * started on a free local port for each test. The owner is signed in during setUp. Each test gets
 * fresh Java preferences under a random node, a token store, a Ktor client, and a repository whose
 * coroutines run in a SupervisorJob scope. tearDown cancels that scope before it closes the client
 * and stops the server. Assertions read the view model's StateFlow through await with a
 * five-second timeout, then check the rows the stub holds for its single club. Bookings go through
 * book, which reopens the editor, fills it, saves, and waits for the save to settle.
 */
package uz.clubtime.presentation.feature.reservations

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.russhwolf.settings.PreferencesSettings
import io.ktor.client.engine.java.Java
import io.ktor.server.engine.EmbeddedServer
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.util.UUID
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.network.ApiConfig
import uz.clubtime.core.network.TokenStore
import uz.clubtime.core.network.createHttpClient
import uz.clubtime.core.i18n.EnStrings
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.TimeClubTheme
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ServerClock
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.reservations.ReservationRepository
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.ReservationDraft
import uz.clubtime.domain.model.ReservationStatus
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.ReservationRules
import uz.clubtime.presentation.components.LocalSnackbarController
import uz.clubtime.presentation.components.rememberSnackbarController
import uz.clubtime.presentation.navigation.ReservationEditRoute
import uz.clubtime.stub.backend.BackendStub

/** Reservations through the view model and repository against the backend stand-in, signed in as the owner. */
@OptIn(ExperimentalTestApi::class)
class ReservationsViewModelTest {
    private val stub = BackendStub()
    private lateinit var server: EmbeddedServer<*, *>
    /**
     * A random node name keeps each run's preferences apart, and tearDown removes the node again.
     */
    private val node = Preferences.userRoot().node("clubtime-resv-test-${UUID.randomUUID()}")
    /**
     * ServerClock is attached to these preferences; tomorrowAt and the history test both read
     * ServerClock.now(), so dates follow the server's clock.
     */
    private val prefs = AppPreferences(PreferencesSettings(node)).also { uz.clubtime.core.util.ServerClock.attach(it) }
    private val tokens = TokenStore(prefs)
    private val client = createHttpClient(Java.create(), tokens, prefs)
    private val api = TimeClubApi(client)
    /**
     * With SupervisorJob, one failed child such as a state collector does not cancel the
     * repository's other work; tearDown cancels the whole scope at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val repo = ReservationRepository(api, SyncStatus(prefs), scope)
    private val tz = TimeZone.currentSystemDefault()

    // The view model only lists stations; the club's stations are not part of these jobs.
    private val stations = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(StationRepository::class.java)) { _, m, _ ->
        if (m.name == "observeStations") flowOf(emptyList<Nothing>()) else throw UnsupportedOperationException(m.name)
    } as StationRepository

    @BeforeTest
    fun setUp() {
        // TestMain.install runs first in each setUp, before the server starts and before the
        // client logs in.
        uz.clubtime.presentation.TestMain.install()
        // Port 0 asks the OS for a free port; use closes the probe socket so the stub can bind
        // that same number.
        val port = ServerSocket(0).use { it.localPort }
        server = stub.start(port)
        // Points the API base URL at the stub. tearDown sets it back to null so the next test does
        // not reach a stopped server.
        ApiConfig.baseUrlOverride = "http://127.0.0.1:$port/api/v1"
        // Logs in as owner and stores both tokens before any test body runs, so the repository's
        // calls carry the owner's session.
        runBlocking { api.loginWithGoogle("owner").let { tokens.set(it.accessToken, it.refreshToken) } }
    }

    @AfterTest
    fun tearDown() {
        // The scope is cancelled first, so no collector or repository job is still using the
        // client when it is closed below.
        scope.cancel()
        client.close()
        // runCatching covers the case where a test has already stopped the server itself, as the
        // status test does before its refresh.
        runCatching { server.stop(0, 0) }
        ApiConfig.baseUrlOverride = null
        node.removeNode()
    }

    /**
     * Launches an empty collector on state in the test scope, so state has a subscriber while the
     * test awaits it; tearDown ends it by cancelling scope.
     */
    private fun viewModel() = ReservationsViewModel(repo, stations, prefs).also { vm -> scope.launch { vm.state.collect {} } }

    /**
     * first returns the current value if it already matches, otherwise the next matching one. A
     * condition that never holds fails with a timeout after 5 s instead of hanging the test.
     */
    private suspend fun <S> await(state: StateFlow<S>, what: (S) -> Boolean): S = withTimeout(5_000) { state.first(what) }

    /**
     * single() fails unless the stub holds exactly one club, so every test here expects the
     * owner's single club.
     */
    private val serverRows get() = stub.clubs.values.single().reservations

    /** Tomorrow at [hour]:00 local. */
    private fun tomorrowAt(hour: Int) =
        LocalDateTime(ServerClock.now().toLocalDateTime(tz).date.plus(DatePeriod(days = 1)), LocalTime(hour, 0)).toInstant(tz)

    /** Opens a new editor on [station] at [hour] tomorrow, fills it and saves; returns the state after the save settles. */
    private suspend fun ReservationsViewModel.book(station: String, hour: Int, name: String, minutes: Int): ReservationsState {
        // Closing first drops a finished or failed editor left from the previous book call, so the
        // await below only sees the newly opened editor.
        onEvent(ReservationsEvent.CloseEditor)
        onEvent(ReservationsEvent.OpenNew(station, tomorrowAt(hour)))
        await(state) { it.editor != null }
        edit(this) { it.copy(name = name) }
        edit(this, DurationUpdate(minutes))
        onEvent(ReservationsEvent.Save)
        // Settles on either outcome: editorDone for a saved booking, or an editor error such as
        // CLASH or NAME for a refused one.
        val done = await(state) { it.editorDone || it.editor?.error != null }
        // The list follows the repository on the main thread, a moment after the save.
        return if (done.editorDone) await(state) { s -> s.items.any { it.customerName == name } } else done
    }

    @Test
    fun aCreatedReservationIsListedForItsDayAndItsDurationCanBeEdited() = runBlocking {
        val vm = viewModel()
        // Books st-1 for 18:00 to 20:00 tomorrow (120 minutes).
        val saved = vm.book("st-1", 18, "Ali", 120)
        assertTrue(saved.editorDone)
        val r = saved.items.single()
        // forDay on tomorrow's date in tz must return exactly this one reservation, so an 18:00
        // start is counted on the day it begins.
        assertEquals(listOf(r), ReservationRules.forDay(saved.items, tomorrowAt(18).toLocalDateTime(tz).date, tz))
        assertEquals(tomorrowAt(18), r.startsAt)
        // The same id the list shows keys the row on the stub, which proves the create reached the
        // server.
        assertEquals("Ali", serverRows.getValue(r.id).customerName)

        // Closing before OpenEdit clears the done editor, so the await below sees the editor
        // opened for r.
        vm.onEvent(ReservationsEvent.CloseEditor)
        vm.onEvent(ReservationsEvent.OpenEdit(r.id))
        assertEquals(r.id, await(vm.state) { it.editor != null }.editor!!.id)
        edit(vm, DurationUpdate(180))
        vm.onEvent(ReservationsEvent.Save)
        await(vm.state) { it.editorDone }
        // editorDone can come before the list refresh, so a second await waits until the listed
        // item itself shows 180.
        assertEquals(180, await(vm.state) { it.items.single().durationMin == 180 }.items.single().durationMin)
        assertEquals(180, serverRows.getValue(r.id).durationMin)
    }

    @Test
    fun anOverlappingOrNamelessReservationIsRefused() = runBlocking {
        val vm = viewModel()
        assertTrue(vm.book("st-1", 18, "Ali", 120).editorDone)
        // 19:00 falls inside 18:00–20:00 on the same station: the rules refuse it before the server is asked.
        assertEquals(ReservationErrors.CLASH, vm.book("st-1", 19, "Vali", 60).editor?.error)
        // A one-space name is refused with NAME. Using st-2 keeps the clash rule from firing
        // first.
        assertEquals(ReservationErrors.NAME, vm.book("st-2", 19, " ", 60).editor?.error)
        // Neither refused booking reached the server: only the first row exists.
        assertEquals(1, serverRows.size)
        // The same hour on another station is free.
        assertTrue(vm.book("st-2", 19, "Vali", 60).editorDone)
        // The server keeps the rule too: a second device's stale list does not get a clash past it.
        val late = repo.add(ReservationDraft("st-2", "Sami", startsAt = tomorrowAt(19) + 30.minutes, durationMin = 60))
        // The error's message carries the server's code for the refusal.
        assertEquals("reservation_clash", assertIs<AppResult.Error>(late).message)
    }

    @Test
    fun arrivedNoShowAndCancelChangeTheStatus() = runBlocking {
        val vm = viewModel()
        vm.book("st-1", 10, "Ali", 60)
        vm.book("st-2", 10, "Vali", 60)
        vm.book("st-3", 10, "Sami", 60)
        // All three bookings are at 10:00 on st-1, st-2 and st-3. Sorting by stationId therefore
        // gives a, b and c in booking order; the destructuring needs at least three items.
        val (a, b, c) = vm.state.value.items.sortedBy { it.stationId }.map(Reservation::id)

        vm.onEvent(ReservationsEvent.SetStatus(a, ReservationStatus.ARRIVED))
        vm.onEvent(ReservationsEvent.SetStatus(b, ReservationStatus.NO_SHOW))
        // Cancelling takes two events: AskCancel marks c, and ConfirmCancel applies it.
        vm.onEvent(ReservationsEvent.AskCancel(c))
        vm.onEvent(ReservationsEvent.ConfirmCancel)
        // Waits until no item is ACTIVE, that is, until all three status changes show in the list.
        val st = await(vm.state) { s -> s.items.none { it.status == ReservationStatus.ACTIVE } }.items.associate { it.id to it.status }
        assertEquals(mapOf(a to ReservationStatus.ARRIVED, b to ReservationStatus.NO_SHOW, c to ReservationStatus.CANCELLED), st)
        // The stub stores each status as its enum name.
        assertEquals(listOf("ARRIVED", "NO_SHOW", "CANCELLED"), listOf(a, b, c).map { serverRows.getValue(it).status })

        // Without the server a refresh raises the offline notice and keeps the list.
        server.stop(0, 0)
        vm.onEvent(ReservationsEvent.Refresh)
        // A size of 3 shows that the failed refresh kept the cached list while raising
        // offlineNotice.
        assertEquals(3, await(vm.state) { it.offlineNotice }.items.size)
    }

    @Test
    fun theEditScreenSavesANewReservationAndCloses() = runComposeUiTest {
        val vm = viewModel()
        // Set only by the screen's close callback, which runs after a successful save.
        var closed = false
        setContent {
            // English strings, so the node lookups below match EnStrings text.
            CompositionLocalProvider(LocalStrings provides EnStrings) {
                TimeClubTheme {
                    CompositionLocalProvider(LocalSnackbarController provides rememberSnackbarController(SnackbarHostState())) {
                        // The route carries the station and the start as epoch seconds; the lambda
                        // is the screen's close callback.
                        ReservationEditScreen(ReservationEditRoute("st-1", startsAt = tomorrowAt(18).epochSeconds), { closed = true }, vm)
                    }
                }
            }
        }
        // Finds the name field by its label text.
        onNodeWithText(EnStrings.debtCustomerName).performTextInput("Ali")
        // Clicks the node whose text is the formatted label for 120 minutes.
        onNodeWithText(durationLabel(120, EnStrings)).performClick()
        onNodeWithText(EnStrings.save).performClick()
        // Waits up to 5 s for the save's round trip to the stub, then for the screen to call its
        // close callback.
        waitUntil(timeoutMillis = 5_000) { closed }
        // Exactly one row exists on the server, with the typed name, tomorrow's 18:00 start and
        // 120 minutes.
        assertEquals(listOf(Triple("Ali", tomorrowAt(18).epochSeconds, 120)), serverRows.values.map { Triple(it.customerName, it.startsAt, it.durationMin) })
    }

    @Test
    fun historyLoadsMorePagesInOrder() = runBlocking {
        // Drafts start two hours after server time, each one minute later than the last, and all
        // on different stations, so none clash. Guest 0 starts at +2h and Guest 54 at +2h54m.
        val start = ServerClock.now() + 2.hours
        repeat(55) { i ->
            assertIs<AppResult.Success<*>>(repo.add(ReservationDraft("st-$i", "Guest $i", startsAt = start + i.minutes, durationMin = 30)))
        }
        // The loader reads and writes these Compose states directly, so the test can inspect them
        // after each call.
        val loading = mutableStateOf(false)
        val rows = mutableStateOf<List<Reservation>>(emptyList())
        val hasMore = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val offline = mutableStateOf(false)
        // range is passed to the loader as 7.
        val range = mutableStateOf(7)

        // The first page holds 50 of the 55 rows, and hasMore is set.
        reservationHistoryScreenLoad(repo, loading, rows, range, hasMore, error, offline, append = false)
        assertEquals(50, rows.value.size)
        assertTrue(hasMore.value)
        // append = true fetches the remaining 5 rows and adds them after the first 50. The names
        // then run from Guest 0 to Guest 54 in start order, and hasMore turns false.
        reservationHistoryScreenLoad(repo, loading, rows, range, hasMore, error, offline, append = true)
        assertEquals((0 until 55).map { "Guest $it" }, rows.value.map { it.customerName })
        assertEquals(false, hasMore.value)
        assertEquals(null, error.value)
    }
}
