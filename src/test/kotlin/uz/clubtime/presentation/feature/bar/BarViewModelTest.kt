/*
 * Drives BarViewModel through its events against a BarTestRig with real product, sale, debt and
 * shift wiring, then checks the view state and what reached the stores. Each test first calls
 * seed, which stores one category and two products and waits until the state lists them. Before
 * waiting, it asks the rig to keep the state observed so the repository flows feed it. Results are
 * read with rig.await instead of a single read, because state updates arrive asynchronously.
 */
package uz.clubtime.presentation.feature.bar

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import uz.clubtime.core.util.AppResult
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.PriceTake
import uz.clubtime.domain.model.Product
import uz.clubtime.presentation.feature.debts.DebtRequest
import uz.clubtime.presentation.mvi.UserMessage

/** Counter sale through BarViewModel over the real repositories and an in-memory db. */
class BarViewModelTest {
    /**
     * Under JUnit's default lifecycle each test gets a new instance, so the rig and the view model
     * are fresh for every test; tearDown closes the rig.
     */
    private val rig = BarTestRig()
    private val vm = rig.barViewModel()
    /**
     * Set by seed; reading either before seed runs throws UninitializedPropertyAccessException.
     */
    private lateinit var cola: Product
    private lateinit var chips: Product

    private fun seed() = runBlocking<Unit> {
        // The cast fails the test with a ClassCastException if the category cannot be added; its
        // generated id ties both products to it.
        val cat = (rig.products.addCategory("Drinks", "drink") as AppResult.Success).data
        // The fourth argument is the unit price the cart uses (2 × 5 000 + 4 000 = 14 000 below),
        // and the last is the stock, which drops from 10 to 8 after two are sold.
        cola = Product("p1", "Cola", cat.id, 5_000, 3_000, "dona", 1.0, 10)
        // A stock of 5 is what the cart-cap test runs into on its sixth add.
        chips = Product("p2", "Chips", cat.id, 4_000, 2_000, "dona", 1.0, 5)
        rig.products.addProduct(cola)
        rig.products.addProduct(chips)
        // Collection must start before the await, or the state never receives the stored rows.
        rig.observe(vm.state)
        rig.await(vm.state) { it.products.size == 2 && it.categories.size == 1 }
    }

    @AfterTest
    fun tearDown() = rig.close()

    @Test
    fun twoProductsSoldForCashLowerStockAndRecordTheSale() = runBlocking<Unit> {
        seed()
        // Without an open shift, checkout only raises shiftBlocked, as the third test shows.
        rig.shift.start()
        vm.onEvent(BarEvent.AddToCart(cola))
        vm.onEvent(BarEvent.AddToCart(cola))
        vm.onEvent(BarEvent.AddToCart(chips))
        // The preview prices each line through the repository's price takes.
        val priced = rig.await(vm.state) { it.cartPreview.size == 2 && it.cartPreview["p1"]?.sumOf { t -> t.qty } == 2 }
        // Both cola units are taken at a single price, so the preview holds one take of 2 × 5 000.
        assertEquals(listOf(PriceTake(2, 5_000)), priced.cartPreview["p1"])
        assertEquals(3, priced.cartCount)
        // 2 × 5 000 for cola plus 1 × 4 000 for chips.
        assertEquals(14_000, priced.cartTotal)
        assertTrue(rig.tracker.hasItems.value)

        vm.onEvent(BarEvent.Checkout(PayMethod.CASH))
        // An empty cart with selling false marks the end of checkout.
        rig.await(vm.state) { it.cart.isEmpty() && !it.selling }
        assertEquals(8, rig.productsLocal.get("p1")!!.stock)
        assertEquals(4, rig.productsLocal.get("p2")!!.stock)
        val sold = rig.sales.observe().first()
        // One sale per cart line, keyed by product id through refId, with amount = qty × price: 2
        // × 5 000 = 10 000 for p1.
        assertEquals(mapOf("p1" to 10_000L, "p2" to 4_000L), sold.associate { it.refId!! to it.amount })
        assertTrue(sold.all { it.payMethod == PayMethod.CASH })
        // Each sale line queued exactly one CREATE_SALE entry.
        assertEquals(2, rig.outbox.all().count { it.type == "CREATE_SALE" })
        assertFalse(rig.tracker.hasItems.value)
        // SAVED messages can come first, so they are skipped until the next one, which must be
        // SOLD.
        assertEquals(UserMessage.SOLD, withTimeout(5_000) { vm.events.first { it != UserMessage.SAVED } })
    }

    @Test
    fun checkoutOnDebtAddsTheUnpaidRestToTheDebtor() = runBlocking<Unit> {
        seed()
        rig.shift.start()
        vm.onEvent(BarEvent.AddToCart(cola))
        // Checkout starts only once the cart is priced.
        rig.await(vm.state) { it.cartPreview.isNotEmpty() }
        // The cola costs 5 000, and 1 000 is paid now. The remaining 4 000 goes to a debtor named
        // Ali, passed with a null first argument instead of an existing debtor.
        vm.onEvent(BarEvent.Checkout(PayMethod.CASH, DebtRequest(null, "Ali", "", paidNow = 1_000, amount = 4_000)))
        rig.await(vm.state) { it.cart.isEmpty() && !it.selling }
        val ali = withTimeout(5_000) { rig.debts.observeBalances().first { it.isNotEmpty() } }.single()
        assertEquals("Ali", ali.debtor.name)
        assertEquals(4_000, ali.balance)
        // Selling on debt still takes the unit out of stock: 10 − 1 = 9.
        assertEquals(9, rig.productsLocal.get("p1")!!.stock)
    }

    @Test
    fun checkoutNeedsAnOpenShiftAndAWritableSubscription() = runBlocking<Unit> {
        seed()
        vm.onEvent(BarEvent.AddToCart(cola))
        vm.onEvent(BarEvent.Checkout(PayMethod.CASH))
        // No shift was started, so checkout is refused and the cart is kept.
        assertTrue(rig.await(vm.state) { it.shiftBlocked }.cart.isNotEmpty())
        vm.onEvent(BarEvent.DismissShiftBlocked)

        rig.shift.start()
        // With the shift open, a subscription expiry of 1 followed by reset turns the next
        // checkout into subBlocked.
        rig.prefs.subExpiresAt = 1L
        rig.subscription.reset()
        vm.onEvent(BarEvent.Checkout(PayMethod.CARD))
        assertTrue(rig.await(vm.state) { it.subBlocked }.cart.isNotEmpty())
        // Neither refusal touched the stock or recorded a sale.
        assertEquals(10, rig.productsLocal.get("p1")!!.stock)
        assertTrue(rig.sales.observe().first().isEmpty())
    }

    @Test
    fun cartHoldsAtMostTheStockAndDropsLinesAtZero() = runBlocking<Unit> {
        seed()
        // Six adds against a stock of 5: the cart stops at 5 and the sixth add emits OUT_OF_STOCK.
        repeat(6) { vm.onEvent(BarEvent.AddToCart(chips)) }
        assertEquals(mapOf("p2" to 5), vm.state.value.cart)
        assertEquals(UserMessage.OUT_OF_STOCK, withTimeout(5_000) { vm.events.first() })
        // The fifth decrement takes the line to zero, and the line is removed instead of being
        // kept at 0.
        repeat(5) { vm.onEvent(BarEvent.DecFromCart("p2")) }
        assertTrue(vm.state.value.cart.isEmpty())
        assertFalse(rig.tracker.hasItems.value)
    }
}
