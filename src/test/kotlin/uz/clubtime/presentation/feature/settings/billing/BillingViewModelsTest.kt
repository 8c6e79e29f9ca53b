/*
 * Drives BillingViewModel, PayProcessViewModel and AutopayViewModel against a BackendStub server
 * on a free local port, using a real Ktor Java client, a throwaway preferences node and a
 * signed-in token pair. The fields must start in order: the server starts and
 * ApiConfig.baseUrlOverride is set before the client is built, and the second init block signs in
 * before any test runs. Each test sends events, waits on the view model's StateFlow, and checks
 * both the state and what the stub recorded in its clubs, orders and accounts. tearDown closes the
 * client, stops the server, clears the override and removes the preferences node.
 */
package uz.clubtime.presentation.feature.settings.billing

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entry
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.ui.NavDisplay
import com.russhwolf.settings.PreferencesSettings
import io.ktor.client.engine.java.Java
import java.net.ServerSocket
import java.util.UUID
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.compose.KoinApplication
import org.koin.dsl.module
import uz.clubtime.core.di.billingViewModelsModule
import uz.clubtime.core.i18n.UzStrings
import uz.clubtime.core.theme.TimeClubTheme
import uz.clubtime.core.network.ApiConfig
import uz.clubtime.core.network.TokenStore
import uz.clubtime.core.network.createHttpClient
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.billing.AutopayOutcome
import uz.clubtime.data.billing.AutopayRepository
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.domain.usecase.CheckWritePolicyUseCase
import uz.clubtime.domain.usecase.WriteContext
import uz.clubtime.domain.usecase.WriteDecision
import uz.clubtime.domain.usecase.WriteRequirements
import uz.clubtime.presentation.feature.settings.AutopayEvent
import uz.clubtime.presentation.feature.settings.AutopayViewModel
import uz.clubtime.presentation.feature.settings.BillingEvent
import uz.clubtime.presentation.feature.settings.BillingViewModel
import uz.clubtime.presentation.feature.settings.CardStep
import uz.clubtime.presentation.feature.settings.PayProcessEvent
import uz.clubtime.presentation.feature.settings.PayProcessViewModel
import uz.clubtime.presentation.feature.settings.PayStatus
import uz.clubtime.presentation.navigation.PayProcessRoute
import uz.clubtime.presentation.navigation.PayProcessRouteContent
import uz.clubtime.stub.backend.BackendStub

/** Plans, payments, cards and the paid plan through the billing view models against the backend stand-in. */
class BillingViewModelsTest {
    private val stub = BackendStub()
    /**
     * Opening and at once closing a socket on port 0 yields a free local port number, which the
     * server then binds.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * Setting the override here, during construction, means every request made later in this
     * instance goes to this server.
     */
    private val server = stub.start(port).also { ApiConfig.baseUrlOverride = "http://127.0.0.1:$port/api/v1" }
    /**
     * Field initializers and init blocks run top to bottom, so this comes after the server starts
     * and before the preferences, client and sign-in.
     */
    init { uz.clubtime.presentation.TestMain.install() }
    /**
     * A random node name keeps each test instance's stored settings apart; tearDown removes the
     * node.
     */
    private val node = Preferences.userRoot().node("clubtime-billing-test-${UUID.randomUUID()}")
    private val prefs = AppPreferences(PreferencesSettings(node)).also { uz.clubtime.core.util.ServerClock.attach(it) }
    private val tokens = TokenStore(prefs)
    private val client = createHttpClient(Java.create(), tokens, prefs)
    private val api = TimeClubApi(client)
    /**
     * One SubscriptionManager is shared by every view model built in a test, so its state reflects
     * what they did, as the cancel test checks through isPaidActive.
     */
    private val manager = SubscriptionManager(api, prefs)

    init {
        // Starts a Telegram login, polls it with the returned nonce and stores the access and
        // refresh tokens; the !! makes construction fail if the poll carries no auth.
        runBlocking { api.telegramPoll(api.telegramStart().nonce).auth!!.let { tokens.set(it.accessToken, it.refreshToken) } }
    }

    @AfterTest
    fun tearDown() {
        // The override is cleared so later code in the same JVM does not call the stopped server.
        client.close(); server.stop(0, 0); ApiConfig.baseUrlOverride = null
        node.removeNode()
    }

    /**
     * StateFlow.first also checks the current value, so this returns at once if the state already
     * matches; otherwise it throws after 15 seconds.
     */
    private suspend fun <S> StateFlow<S>.await(what: (S) -> Boolean): S = withTimeout(15_000) { first(what) }

    @Test
    fun plansLoadAndAPromoCodeChangesTheFinalAmount() = runBlocking<Unit> {
        val vm = BillingViewModel(manager, api, AutopayRepository(api))
        vm.onEvent(BillingEvent.Load)
        // The stub's plans come back in this order, and the first one, start, is selected.
        val st = vm.state.await { it.loaded }
        assertEquals(listOf("start", "standart", "pro", "biznes"), st.plans.map { it.code })
        assertEquals("start", st.selectedCode)
        assertEquals(95_000, vm.price.finalAmount)

        // An unknown code with spaces around it is refused, and both the final amount and the
        // promo code stay as they were.
        vm.onEvent(BillingEvent.SetPromoInput(" nope "))
        vm.onEvent(BillingEvent.ApplyPromo)
        assertFalse(vm.state.await { it.promoResult != null }.promoResult!!.valid)
        assertEquals(95_000, vm.price.finalAmount)
        assertNull(vm.price.promoCode)

        // A code the test adds takes 20% off the one-time price, and the payment asks that amount.
        stub.addPromo("SALE20", percent = 20)
        // The input is lowercase while the stored code is SALE20; the order later carries SALE20.
        // Worked: 95_000 less 20% is 76_000.
        vm.onEvent(BillingEvent.SetPromoInput("sale20"))
        vm.onEvent(BillingEvent.ApplyPromo)
        assertTrue(vm.state.await { it.promoResult != null }.promoResult!!.valid)
        assertEquals(76_000, vm.price.finalAmount)
        val pay = PayProcessViewModel(manager)
        // The payment is started with the promo and the amount the billing screen shows, and the
        // stub's order must record both.
        pay.onEvent(PayProcessEvent.Start("start", lifetime = false, promoCode = vm.price.promoCode, expectedAmount = vm.price.finalAmount))
        pay.state.await { it.status == PayStatus.WAITING }
        // single() also asserts that the stub holds exactly one club with exactly one order.
        val order = stub.clubs.values.single().orders.values.single()
        assertEquals(76_000L to "SALE20", order.amount to order.promoCode)
        pay.onEvent(PayProcessEvent.Stop)
    }

    /**
     * An empty base entry, so popping the pay route leaves the back stack with somewhere to show.
     */
    private object Root : NavKey

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun eachVisitOfThePayScreenPaysForThePlanItShows() = runComposeUiTest {
        stub.addPromo("MINUS10K", amount = 10_000)
        // The first visit has no promo: 180_000 less 0 is 180_000, the amount its order must
        // carry.
        val backStack = mutableStateListOf<NavKey>(Root, PayProcessRoute("standart", "Standart", false, 30, 180_000, 0, 180_000, null))
        // A ViewModelStoreOwner made by hand and provided to the entries below as
        // LocalViewModelStoreOwner.
        val window = object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() }
        setContent {
            TimeClubTheme {
                // Koin gets the billing view model definitions plus this test's
                // SubscriptionManager as a single.
                KoinApplication(application = { modules(billingViewModelsModule, module { single { manager } }) }) {
                    CompositionLocalProvider(LocalViewModelStoreOwner provides window) {
                        NavDisplay(backStack, entryProvider = entryProvider {
                            entry<Root> {}
                            entry<PayProcessRoute> { PayProcessRouteContent(backStack)(it) }
                        })
                    }
                }
            }
        }
        val orders = stub.clubs.values.single().orders
        // Waits until exactly one node shows the Uzbek cancel-order text, which needs the first
        // order to exist.
        waitUntilExactlyOneExists(hasText(UzStrings.cancelOrder), 15_000)
        onNodeWithText(UzStrings.cancelOrder).performClick()
        // Polls the stub until the first visit's order is cancelled.
        waitUntil(timeoutMillis = 15_000) { orders.values.single().status == "CANCELED" }

        // Back, then the other plan with a promo: the second visit pays for what it shows.
        backStack.removeAt(backStack.lastIndex)
        // Lets the popped entry leave composition before the next route is pushed.
        waitForIdle()
        // The second visit is the start plan with the MINUS10K code: 95_000 less 10_000 is 85_000.
        backStack.add(PayProcessRoute("start", "Start", false, 30, 95_000, 10_000, 85_000, "MINUS10K"))
        waitUntil(timeoutMillis = 15_000) { orders.size == 2 }
        // Each order must carry the plan, amount and promo of the visit that made it, not those of
        // the earlier one.
        assertEquals(listOf(Triple("standart", 180_000L, null), Triple("start", 85_000L, "MINUS10K")), orders.values.map { Triple(it.planCode, it.amount, it.promoCode) })
    }

    @Test
    fun payingStartsAPendingOrderThatCanBeCancelled() = runBlocking<Unit> {
        val vm = PayProcessViewModel(manager)
        // A lifetime payment for the biznes plan with no promo.
        vm.onEvent(PayProcessEvent.Start("biznes", lifetime = true, promoCode = null, expectedAmount = 3_600_000))
        val waiting = vm.state.await { it.status == PayStatus.WAITING }
        val order = stub.clubs.values.single().orders.values.single()
        assertEquals(waiting.pendingOrderId, order.id)
        assertEquals("PENDING", order.status)
        // The URL the screen opens is the order's payment URL.
        assertEquals(waiting.payUrl, waiting.urlToOpen)

        vm.onEvent(PayProcessEvent.CancelPendingOrder)
        // Waits for both the order id to clear and the cancel flag to drop, so the stub's status
        // is final before it is read.
        val after = vm.state.await { it.pendingOrderId == null && !it.cancelingOrder }
        assertEquals(PayStatus.READY, after.status)
        assertEquals("CANCELED", stub.clubs.values.single().orders.getValue(order.id).status)
        // A cancelled order leaves the shared manager without a paid plan.
        assertFalse(manager.state.value.isPaidActive)
        vm.onEvent(PayProcessEvent.Stop)
    }

    @Test
    fun addingACardAsksForTheCodeAndAWrongCodeIsRefused() = runBlocking<Unit> {
        val vm = AutopayViewModel(AutopayRepository(api), manager)
        vm.onEvent(AutopayEvent.SetNumber("8600 1234 5678 9012"))
        // Month 13 does not exist, so the card cannot be submitted yet.
        vm.onEvent(AutopayEvent.SetExpire("13/29"))
        assertFalse(vm.state.value.canSubmitCard)
        vm.onEvent(AutopayEvent.SetExpire("09/29"))
        vm.onEvent(AutopayEvent.SubmitCard)
        val otp = vm.state.await { it.cardStep == CardStep.OTP && !it.busy }
        // Reads the confirmation code the stub issued to the only account.
        val code = stub.lastCardCode(stub.accounts.keys.single())!!

        // Picks a code that surely differs from the real one.
        vm.onEvent(AutopayEvent.SetOtp(if (code == "000000") "111111" else "000000"))
        vm.onEvent(AutopayEvent.ConfirmOtp)
        assertEquals("otp_invalid", vm.state.await { !it.busy && it.error != null }.error)

        vm.onEvent(AutopayEvent.SetOtp(code))
        vm.onEvent(AutopayEvent.ConfirmOtp)
        val linked = vm.state.await { it.cardAdded != null }
        // The linked card keeps the id given at the OTP step, and the card list holds only that
        // card.
        assertEquals(otp.pendingCardId, linked.cardAdded!!.id)
        assertEquals(listOf(linked.cardAdded!!.id), AutopayRepository(api).cards().let { (it as AutopayOutcome.Ok).value.map { c -> c.id } })
    }

    @Test
    fun aPaidPlanShowsInTheStateAndSetsTheStationLimit() = runBlocking<Unit> {
        val vm = BillingViewModel(manager, api, AutopayRepository(api))
        vm.onEvent(BillingEvent.Load)
        assertFalse(vm.state.await { it.loaded }.sub.isPaidActive)

        // The stub marks the account paid on standart, and a fresh Load picks it up.
        stub.markPaid(stub.accounts.keys.single(), "standart")
        vm.onEvent(BillingEvent.Load)
        val sub = vm.state.await { it.sub.planCode == "standart" }.sub
        assertTrue(sub.isPaidActive)
        assertEquals(8, sub.maxStations)
        // With 8 stations against a limit of 8, adding one more must be refused with
        // StationLimitReached(8).
        val ctx = WriteContext(shiftOpen = true, subscriptionActive = sub.canWrite(), stationCount = 8, maxStations = sub.maxStations)
        assertEquals(WriteDecision.StationLimitReached(8), CheckWritePolicyUseCase()(ctx, WriteRequirements(addingStations = 1)))
    }
}
