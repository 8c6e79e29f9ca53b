/*
 * Exercises the staff, branches, settings and logout view models, each test with a fresh
 * AccountTestRig and an owner device logged in as the test object is built. Each test sends
 * events, waits on the view model's state through rig.await, and then reads the stub's club and
 * account records to confirm the change reached the server. tearDown closes the rig, which also
 * closes any extra device a test creates, such as the member in the roles test.
 */
package uz.clubtime.presentation.feature.settings

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import java.lang.reflect.Proxy
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ClubRole
import uz.clubtime.core.util.ClubSwitch
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.repository.ExpenseRepository
import uz.clubtime.domain.model.ExpenseCategory
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.repository.JoinClubResult
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.domain.usecase.LogoutDecision
import uz.clubtime.presentation.feature.bar.PendingSaleTracker

/** Staff invites, branches, the profile and the logout gate through their view models against the backend stand-in. */
class AccountViewModelsTest {
    private val rig = AccountTestRig()
    /**
     * runBlocking inside also makes the owner's login finish before any test body runs.
     */
    private val owner = rig.Device().also { runBlocking { it.auth.loginWithGmail("owner") } }

    @AfterTest
    fun tearDown() = rig.close()

    @Test
    fun staffInviteIsCreatedAndRevoked() = runBlocking<Unit> {
        val vm = StaffViewModel(owner.api)
        vm.onEvent(StaffEvent.Invite)
        // fresh is the invite just created, and its code must be the only invite the stub stores.
        val code = rig.await(vm.state) { it.invites.size == 1 }.fresh!!.code
        assertEquals(listOf(code), rig.stub.clubs.values.single().invites.keys.toList())

        vm.onEvent(StaffEvent.Revoke(code))
        val after = rig.await(vm.state) { it.invites.isEmpty() }
        // Revoking the invite clears fresh as well as the list.
        assertNull(after.fresh)
        assertTrue(rig.stub.clubs.values.single().invites.isEmpty())
    }

    @Test
    fun branchIsCreatedAndSwitchedToButNotWhileAShiftIsOpen() = runBlocking<Unit> {
        // Every collaborator comes from the owner device, except a new ClubSwitch.
        val vm = BranchesViewModel(owner.api, owner.auth, owner.sync, owner.rejected, owner.control, owner.shift, ClubSwitch())
        vm.onEvent(BranchesEvent.Load)
        // After Load, currentId is the club the owner logged into.
        val first = rig.await(vm.state) { it.loaded }.currentId!!
        // The padded name must end up stored and listed as the trimmed name.
        vm.onEvent(BranchesEvent.Create("  Filial 2 "))
        val branch = rig.await(vm.state) { it.clubs.size == 2 }.clubs.single { it.id != first }
        assertEquals("Filial 2", branch.name)

        vm.onEvent(BranchesEvent.Switch(branch))
        // The switch is complete once currentId is the branch and switching is false.
        rig.await(vm.state) { it.currentId == branch.id && !it.switching }
        assertEquals("Filial 2", owner.prefs.clubName)

        // The controller's open shift belongs to the club being left.
        owner.shift.start()
        // Tries to switch back to the first club while the owner's shift is open.
        vm.onEvent(BranchesEvent.Switch(vm.state.value.clubs.single { it.id == first }))
        // The refusal arrives as the error code shift_open.
        assertEquals("shift_open", rig.await(vm.state) { it.error != null }.error)
        // The refused switch leaves the branch as the current club.
        assertEquals(branch.id, vm.state.value.currentId)
    }

    @Test
    fun rolesAndBranchStateFollowTheServersProfile() = runBlocking<Unit> {
        // The owner may open branches, and a branch desk shows the branch's name.
        assertTrue(ClubRole.canBranch && !ClubRole.isManager() && !ClubRole.isBranch())
        // createBranch returns the new club, and switching the auth layer to it makes ClubRole
        // report a branch desk with that name.
        owner.auth.switchClub(owner.api.createBranch("Filial 2").id)
        assertEquals("Filial 2", ClubRole.branchName?.takeIf { ClubRole.isBranch() })
        // A member who joined by the owner's code works as a manager.
        val member = rig.Device().also { it.auth.loginWithGmail("member") }
        // joinClub with a freshly created invite code returns JOINED.
        assertEquals(JoinClubResult.JOINED, member.auth.joinClub(owner.api.createStaffInvite().code))
        // ClubRole is read after the member joins, so these values come from the member's profile
        // and no longer from the owner's.
        assertTrue(ClubRole.isManager() && !ClubRole.canBranch && !ClubRole.isBranch())
    }

    @Test
    fun profileIsSavedOnTheServerAndTheAccountCanBeDeleted() = runBlocking<Unit> {
        // Every call on this proxy returns an empty-list flow, whatever the method.
        val products = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ProductRepository::class.java)) { _, _, _ ->
            flowOf(emptyList<Nothing>())
        } as ProductRepository
        val vm = SettingsViewModel(owner.prefs, products, owner.auth, owner.status, SubscriptionManager(owner.api, owner.prefs))
        // Waits until the loaded state shows the club name Club.
        rig.await(vm.state) { it.clubName == "Club" }
        vm.onEvent(SettingsEvent.SetProfile("Aziza", "PlayZone"))
        // The view model's state changes at once; the server write follows.
        assertEquals("Aziza" to "PlayZone", vm.state.value.let { it.userName to it.clubName })
        val account = rig.stub.accounts.values.single()
        // Polls the stub's account every 20 ms for up to 5 s, because the state already changed
        // before the server save finished.
        withTimeout(5_000) { while (account.name != "Aziza") delay(20) }
        assertEquals("PlayZone", rig.stub.clubs.values.single().name)

        assertIs<AppResult.Success<Unit>>(vm.deleteAccount())
        assertFalse(vm.state.value.deleting)
        // Deleting the account also clears the stored tokens.
        assertNull(owner.tokens.current())
        assertTrue(rig.stub.accounts.isEmpty())
    }

    @Test
    fun logoutIsHeldBackUntilUnsyncedChangesAreSentAndWhileTheShiftIsOpen() = runBlocking<Unit> {
        val vm = LogoutViewModel(owner.sync, owner.outbox, owner.stations, PendingSaleTracker(), owner.shift, owner.control, owner.status)
        // Adds one expense through the repository; the unsynced count is expected to reach 1.
        ExpenseRepository(owner.expenses, owner.outbox).add(5_000, ExpenseCategory.entries.first(), PayMethod.CASH, "", Clock.System.now())
        rig.await(vm.state) { it.unsynced == 1L }
        // With one unsynced change and canForce false, logout is blocked.
        assertEquals(LogoutDecision.BlockedUnsynced(1, canForce = false), vm.decision)

        // SyncNow sends the queued change. The wait needs both unsynced at 0 and syncing false, so
        // the decision is read only after the sync ends.
        vm.onEvent(LogoutEvent.SyncNow)
        rig.await(vm.state) { it.unsynced == 0L && !it.syncing }
        assertIs<LogoutDecision.Allowed>(vm.decision)

        owner.shift.start()
        // Starting a shift flips shiftOpen, and the decision then blocks on the open shift
        // instead.
        rig.await(vm.state) { it.shiftOpen }
        assertEquals(LogoutDecision.BlockedShiftOpen, vm.decision)
    }
}
