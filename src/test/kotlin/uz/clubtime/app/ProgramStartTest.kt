package uz.clubtime.app

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings
import java.net.ServerSocket
import java.nio.file.Files
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import uz.clubtime.App
import uz.clubtime.ShellArgs
import uz.clubtime.core.di.appModule
import uz.clubtime.core.di.platformModule
import uz.clubtime.core.i18n.stringsFor
import uz.clubtime.core.network.TokenStore
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.DesktopProfile
import uz.clubtime.core.util.MoneyFormat
import uz.clubtime.data.local.ExpenseLocalDataSource
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.repository.ExpenseRepository
import uz.clubtime.data.sync.SyncManager
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.desktop.DesktopNavigation
import uz.clubtime.domain.model.ExpenseCategory
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.repository.AuthRepository
import uz.clubtime.domain.repository.JoinClubResult
import uz.clubtime.domain.repository.MoneyDecimalsResult
import uz.clubtime.domain.repository.SwitchClubResult
import uz.clubtime.presentation.feature.shift.ShiftManager
import uz.clubtime.stub.backend.BackendStub
import uz.clubtime.stub.backend.Club

/**
 * The start as main() joins it: the backend stand-in, the local-test profile on a temporary db and
 * preferences node, the program's Koin module, then the window's content (App + desktop shell).
 */
@OptIn(ExperimentalTestApi::class)
class ProgramStartTest {
    private val port = ServerSocket(0).use { it.localPort }
    private val stub = BackendStub()
    private val server = stub.start(port)
    private val node = Preferences.userRoot().node("uz.clubtime.test-start-${System.nanoTime()}")
    private val koin = run {
        // The db path is set before startKoin, so the modules open a file in a fresh temporary
        // directory.
        System.setProperty("clubtime.dbPath", Files.createTempDirectory("clubtime-start").resolve("timeclub.db").toString())
        assertTrue(DesktopProfile.enableLocalTest("http://127.0.0.1:$port"))
        startKoin { modules(platformModule(), appModule, module { single<Settings> { PreferencesSettings(node) } }) }.koin
    }
    /**
     * Texts follow the stored language, so lookups match what the window shows.
     */
    private val s = stringsFor(koin.get<AppPreferences>().language)

    @AfterTest
    fun tearDown() {
        // The program scope's loops (the reminder watcher) end with the test, not in a later one.
        runCatching { koin.get<CoroutineScope>().cancel() }
        // The scope is fetched and cancelled above while Koin still runs; preferences and
        // properties are cleared last so the next test starts bare.
        stopKoin()
        server.stop()
        node.removeNode()
        System.clearProperty("clubtime.dbPath")
        System.clearProperty("clubtime.profile")
    }

    /** Signs in through the stand-in (the sign-in screen's Telegram path), then shows the window's content. */
    private fun ComposeUiTest.signedInDesk(onShell: (ShellArgs) -> Unit = {}) {
        // Sign-in finishes before setContent, so App's first frame is already signed in.
        assertIs<AppResult.Success<Unit>>(runBlocking { koin.get<AuthRepository>().loginWithTelegramSdk("desk-start") })
        setContent { App { args -> onShell(args); DesktopNavigation(args) } }
        waitForIdle()
        // A fresh desk starts with the coach tour over the shell.
        onNodeWithText(s.tourSkip).performClick()
        waitForIdle()
    }

    @Test
    fun chosenMoneyFormatIsKeptAfterARestart() = runBlocking<Unit> {
        val auth = koin.get<AuthRepository>()
        assertIs<AppResult.Success<Unit>>(auth.loginWithTelegramSdk("desk-money"))
        // MoneyFormat.decimals is global state; the other install below must move it to 0, and a
        // restart here must bring back 2.
        assertEquals(MoneyDecimalsResult.OK, auth.setMoneyDecimals(2))
        // Another install on this machine (its own preferences) signs in to a club in whole units.
        val other = Preferences.userRoot().node("uz.clubtime.test-start-other-${System.nanoTime()}")
        assertIs<AppResult.Success<Unit>>(restart(other).get<AuthRepository>().loginWithTelegramSdk("desk-other"))
        assertEquals(0, MoneyFormat.decimals)
        // The first install starts again: its format holds before any profile is fetched.
        restart(node).get<AppPreferences>()
        assertEquals(2, MoneyFormat.decimals)
        other.removeNode()
    }

    /** The program's Koin module started again over [prefs], as a new start of an install does. */
    private fun restart(prefs: Preferences) = run {
        // The running context is stopped first, since startKoin refuses to start while one is
        // active.
        stopKoin()
        startKoin { modules(platformModule(), appModule, module { single<Settings> { PreferencesSettings(prefs) } }) }.koin
    }

    @Test
    fun signedInDeskOpensEveryTab() = runComposeUiTest {
        signedInDesk()
        // Each rail tab shows its own root screen.
        val roots = listOf(
            s.navBar to s.rentalTitle,
            s.navDashboard to s.startWork,
            s.navReports to s.rangeToday,
            s.navSettings to s.language,
            s.navStations to s.stationsEmptyTitle,
        )
        for ((tab, rootText) in roots) {
            // The first match is taken because the same text may sit on more than one node.
            onAllNodesWithText(tab)[0].performClick()
            waitForIdle()
            onAllNodesWithText(rootText)[0].assertExists()
        }
    }

    /** Staff sign-in stores the token at once, yet the sign-in screen stays for the invite code and then the name. */
    @Test
    fun staffSignInStaysForTheJoinAndNameSteps() = runComposeUiTest {
        val auth = koin.get<AuthRepository>()
        // The invite is made as owner, then logged out, so the desk signs in fresh as someone
        // else.
        val code = runBlocking { auth.loginWithGmail("owner"); koin.get<TimeClubApi>().createStaffInvite().code.also { auth.logout() } }
        setContent { App { args -> DesktopNavigation(args) } }
        // The staff switch, after the sign-in buttons.
        onAllNodes(hasClickAction() and hasAnySibling(hasText(s.staffMode))).onLast().performClick()
        onNodeWithText("${s.signInWith} Telegram").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(s.joinTitle).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasSetTextAction()).performTextInput(code)
        onNodeWithText(s.join).performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(s.yourName).fetchSemanticsNodes().isNotEmpty() }
    }

    /** After the desk joins another club, its local changes still reach the server without a manual sync. */
    @Test
    fun syncRunsAgainAfterAClubSwitch() = runComposeUiTest {
        val auth = koin.get<AuthRepository>()
        val code = runBlocking { auth.loginWithGmail("owner"); koin.get<TimeClubApi>().createStaffInvite().code.also { auth.logout() } }
        signedInDesk()
        assertEquals(JoinClubResult.JOINED, runBlocking { auth.joinClub(code) })
        // The one-off syncs that the switch itself starts are over before the change is made.
        awaitTheSwitchSyncs()
        runBlocking { koin.get<ExpenseRepository>().add(5_000, ExpenseCategory.OTHER, PayMethod.CASH, "", Clock.System.now()) }
        // The joined club is the one with a "manager" member; the expense must land there, not in
        // the desk's first club.
        val owners = stub.clubs.values.first { it.members.values.contains("manager") }
        waitUntil(timeoutMillis = 10_000) { owners.rows("expenses").isNotEmpty() }
    }

    /** Waits until the one-off syncs that a club switch starts are over. */
    private fun ComposeUiTest.awaitTheSwitchSyncs() {
        val switchedAt = System.currentTimeMillis()
        // At least 3 s pass first so the switch's syncs have begun; checking syncing alone could
        // pass before they start.
        waitUntil(timeoutMillis = 10_000) { System.currentTimeMillis() - switchedAt > 3_000 && !koin.get<SyncStatus>().syncing.value }
    }

    /** Lets the desk follow another device that holds control and an open shift: the desk turns observer. */
    private fun followOtherController(club: Club, shiftStart: Long) {
        // Any id but this desk's makes it an observer; the shift start is in epoch seconds.
        club.controllerId = "other-device"
        club.shiftStartedAt = shiftStart
        // Pulls the changed club state now instead of waiting for the next sync round.
        runBlocking { koin.get<SyncManager>().syncNow() }
    }

    /** The next account on this device sees none of the signed-out account's rows and no shift. */
    @Test
    fun nextAccountStartsWithoutThePreviousClub() = runComposeUiTest {
        var shell: ShellArgs? = null
        signedInDesk { shell = it }
        runBlocking { koin.get<ExpenseRepository>().add(5_000, ExpenseCategory.OTHER, PayMethod.CASH, "", Clock.System.now()) }
        // Sent before another device takes control: a logout keeps the session while work is still unsent.
        runBlocking { koin.get<SyncManager>().syncNow() }
        followOtherController(stub.clubs.values.single(), Clock.System.now().epochSeconds)
        val shift = koin.get<ShiftManager>()
        waitUntil(timeoutMillis = 10_000) { shift.isOpen }
        // shell was captured from the shell's composition; runOnIdle runs the logout on the UI
        // thread.
        runOnIdle { shell!!.onLogout(false) }
        // The token is cleared asynchronously after the logout, so it is awaited.
        waitUntil(timeoutMillis = 10_000) { koin.get<TokenStore>().current() == null }
        runBlocking { koin.get<AuthRepository>().loginWithTelegramSdk("desk-next") }
        val expenses = koin.get<ExpenseLocalDataSource>()
        // Both checks sit in one wait, since the rows and the shift may be cleared at different
        // moments.
        waitUntil(timeoutMillis = 10_000) { runBlocking { expenses.count() } == 0L && !shift.isOpen }
    }

    /** A branch without a shift shows none; back in the main club, its shift shows again. */
    @Test
    fun shiftFollowsTheClubAfterASwitch() = runComposeUiTest {
        signedInDesk()
        val main = stub.clubs.values.single()
        followOtherController(main, Clock.System.now().epochSeconds)
        val shift = koin.get<ShiftManager>()
        waitUntil(timeoutMillis = 10_000) { shift.isOpen }
        val auth = koin.get<AuthRepository>()
        val branch = runBlocking { koin.get<TimeClubApi>().createBranch("Filial 42") }
        assertEquals(SwitchClubResult.SWITCHED, runBlocking { auth.switchClub(branch.id) })
        awaitTheSwitchSyncs()
        // The branch was just created, so it has no shift to follow.
        assertFalse(shift.isOpen)
        // The other device has let go meanwhile: back home this desk takes control, and the club's shift.
        main.controllerId = null
        assertEquals(SwitchClubResult.SWITCHED, runBlocking { auth.switchClub(main.id) })
        // With no controller left, the switch home lets this desk take control and reopen the
        // club's shift.
        waitUntil(timeoutMillis = 10_000) { shift.isOpen }
    }

    @Test
    fun logoutFromTheShellEndsTheSession() = runComposeUiTest {
        var shell: ShellArgs? = null
        signedInDesk { shell = it }
        runOnIdle { shell!!.onLogout(false) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(s.welcomeTitle).fetchSemanticsNodes().isNotEmpty() }
        // The welcome screen alone is not enough; the stored token must be gone too.
        assertNull(koin.get<TokenStore>().current())
    }
}
