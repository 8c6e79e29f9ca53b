/*
 * Drives AuthViewModel through AccountTestRig devices, each with its own prefs, tokens, auth and
 * api, against the rig's shared stub. UrlOpener records each opened link and AppForegrounder sets
 * a flag, so the tests can see the Telegram link was opened and the app brought back. The first
 * test follows sign-in through the name step. In the second, an owner creates an invite with
 * StaffViewModel and a staff device redeems it.
 */
package uz.clubtime.presentation.feature.auth

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import uz.clubtime.core.util.AppForegrounder
import uz.clubtime.core.util.NoAppleNativeLogin
import uz.clubtime.core.util.NoGoogleNativeLogin
import uz.clubtime.core.util.NoTelegramNativeLogin
import uz.clubtime.core.util.UrlOpener
import uz.clubtime.domain.repository.JoinClubResult
import uz.clubtime.presentation.feature.settings.AccountTestRig
import uz.clubtime.presentation.feature.settings.StaffEvent
import uz.clubtime.presentation.feature.settings.StaffViewModel

/** Sign-in through AuthViewModel against the backend stand-in: Telegram start and wait, name, joining a club. */
class AuthViewModelTest {
    private val rig = AccountTestRig()
    private val opened = mutableListOf<String>()
    private var foregrounded = false

    private fun authViewModel(d: AccountTestRig.Device) = AuthViewModel(
        d.auth,
        object : UrlOpener { override fun open(url: String) { opened += url }; override fun share(text: String) {} },
        object : AppForegrounder { override fun bringToForeground() { foregrounded = true } },
        d.prefs, NoTelegramNativeLogin, NoAppleNativeLogin, NoGoogleNativeLogin,
    )

    @AfterTest
    fun tearDown() = rig.close()

    @Test
    fun telegramSignInStoresTheTokenAndTheProfile() = runBlocking<Unit> {
        val d = rig.Device()
        val vm = authViewModel(d)
        vm.onEvent(AuthEvent.Begin)
        vm.onEvent(AuthEvent.ChooseTelegram)
        // The bot link is opened, the stand-in confirms on the first poll, the app comes back to the front;
        // the name step follows unless the server already knows a name.
        val signedIn = rig.await(vm.state) { it.step == AuthStep.NAME || it.step == AuthStep.DONE }
        assertEquals(listOf(signedIn.telegramDeepLink), opened.toList())
        assertTrue(opened.single().startsWith("https://t.me/") && foregrounded)
        // Sign-in stored a token and the club name the stub returned.
        assertNotNull(d.tokens.current())
        assertEquals("Club", d.prefs.clubName)

        // The name is trimmed before it is saved, both in state and on the stub account.
        vm.onEvent(AuthEvent.SubmitName("  Aziza "))
        assertEquals("Aziza", rig.await(vm.state) { it.step == AuthStep.SUCCESS }.name)
        assertEquals("Aziza", rig.stub.accounts.values.single().name)
    }

    @Test
    fun staffJoinsByInviteCodeAndAWrongCodeIsRefused() = runBlocking<Unit> {
        // The owner device signs in directly, then StaffViewModel creates a fresh invite code on
        // its club.
        val owner = rig.Device().also { it.auth.loginWithGmail("owner") }
        val staff = StaffViewModel(owner.api)
        staff.onEvent(StaffEvent.Invite)
        val code = rig.await(staff.state) { it.fresh != null && !it.creating }.fresh!!.code

        val d = rig.Device()
        val vm = authViewModel(d)
        vm.onEvent(AuthEvent.Begin)
        vm.onEvent(AuthEvent.SetStaffMode(true))
        vm.onEvent(AuthEvent.ChooseTelegram)
        rig.await(vm.state) { it.step == AuthStep.JOIN }

        // The raw input is normalized before it is kept in state; an unknown code is refused with
        // NOT_FOUND.
        vm.onEvent(AuthEvent.SetJoinCode("zz-zz 9999x"))
        assertEquals("ZZZZ9999", vm.state.value.joinCode)
        vm.onEvent(AuthEvent.SubmitJoin)
        assertEquals(JoinClubResult.NOT_FOUND, rig.await(vm.state) { it.joinError != null }.joinError)

        vm.onEvent(AuthEvent.SetJoinCode(code))
        vm.onEvent(AuthEvent.SubmitJoin)
        rig.await(vm.state) { it.step == AuthStep.NAME || it.step == AuthStep.DONE }
        // The joined club is the one with two members, and the newcomer is added last with the
        // manager role.
        val club = rig.stub.clubs.values.single { it.members.size == 2 }
        assertEquals("manager", club.members.values.last())
        assertEquals(club.name, d.prefs.clubName)
        // The invite is used up: the owner's staff list shows the member and no open code.
        staff.onEvent(StaffEvent.Load)
        // Waiting for two members makes sure the reload has landed before the invites are checked.
        val list = rig.await(staff.state) { it.members.size == 2 }
        assertTrue(list.invites.isEmpty())
    }
}
