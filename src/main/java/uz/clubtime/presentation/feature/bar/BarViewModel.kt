/*
 * Keeps the counter-sale state and turns each BarEvent into a state change or a sale. Products and
 * categories stream in from the repository while the screen is observed. The cart maps product ids
 * to positive quantities, and every change made by an event goes through updateCart. updateCart
 * also updates PendingSaleTracker and restarts the price preview fetch. Checkout passes its gates
 * in a fixed order before selling. It then clears the cart directly rather than through
 * updateCart.
 */
package uz.clubtime.presentation.feature.bar

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.print.PrinterBridge
import uz.clubtime.core.util.AppResult
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.repository.DebtRepository
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.domain.model.BarLine
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.domain.usecase.CheckWritePolicyUseCase
import uz.clubtime.domain.usecase.WriteContext
import uz.clubtime.domain.usecase.WriteDecision
import uz.clubtime.domain.usecase.WriteRequirements
import uz.clubtime.presentation.feature.shift.ShiftManager
import uz.clubtime.presentation.mvi.MviViewModel
import uz.clubtime.presentation.mvi.UserMessage

/**
 * Counter sale (contract: [BarEvent]/[BarState]): products and categories from the repository,
 * a cart priced by [ProductRepository.previewSale], and a checkout that sells the cart with a pay
 * method and, when asked, records the unpaid rest as a debt. A sale needs an open shift and a
 * subscription that may write. [PendingSaleTracker] mirrors whether the cart holds items.
 */
class BarViewModel(
    productRepository: ProductRepository,
    private val subscriptionManager: SubscriptionManager,
    appPreferences: AppPreferences,
    api: TimeClubApi,
    private val shiftManager: ShiftManager,
    private val pendingSaleTracker: PendingSaleTracker,
    private val controlManager: ControlManager,
    printerBridge: PrinterBridge,
    private val debtRepository: DebtRepository,
) : MviViewModel<BarState, BarEvent>(BarState()) {
    /**
     * internal rather than private, so other code in the module can reach the repository through
     * this view model.
     */
    internal val repo = productRepository
    private val writePolicy = CheckWritePolicyUseCase()
    /**
     * The preview fetch for the most recent cart. updateCart cancels it before starting a new one.
     */
    private var previewJob: Job? = null

    init {
        // Each emission replaces the whole products list in state. The categories observer below
        // does the same for categories.
        repo.observeProducts().collectWhileObserved { list -> setState { copy(products = list) } }
        repo.observeCategories().collectWhileObserved { list -> setState { copy(categories = list) } }
        // sync runs once per view model, next to the observers, and its result is not used.
        viewModelScope.launch { repo.sync() }
    }

    override fun onEvent(event: BarEvent) {
        when (event) {
            is BarEvent.SetQuery -> setState { copy(query = event.query) }
            // Closing search also clears the query.
            BarEvent.ToggleSearch -> setState { copy(searchOpen = !searchOpen, query = if (searchOpen) "" else query) }
            BarEvent.DismissShiftBlocked -> setState { copy(shiftBlocked = false) }
            BarEvent.DismissSubBlocked -> setState { copy(subBlocked = false) }
            is BarEvent.AddToCart -> {
                // The quantity already in the cart, or 0 when the product is not there yet.
                val inCart = current.cart[event.product.id] ?: 0
                // The cart never holds more than the stock the product had when it was added.
                if (inCart >= event.product.stock) {
                    notify(UserMessage.OUT_OF_STOCK)
                    return
                }
                // For example, with stock 3 and 2 already in the cart this sets 3, and a further
                // tap hits the stock check above and only notifies.
                updateCart(current.cart + (event.product.id to inCart + 1))
            }
            is BarEvent.DecFromCart -> {
                // A product not in the cart makes this event a no-op.
                val inCart = current.cart[event.productId] ?: return
                // At quantity 1 the entry is removed rather than set to 0, so the map only ever
                // holds positive counts.
                updateCart(if (inCart > 1) current.cart + (event.productId to inCart - 1) else current.cart - event.productId)
            }
            // ClearCart also goes through updateCart, so the tracker and the preview follow the
            // empty cart.
            BarEvent.ClearCart -> updateCart(emptyMap())
            BarEvent.ShowCart -> setState { copy(showCart = true) }
            BarEvent.HideCart -> setState { copy(showCart = false) }
            is BarEvent.Checkout -> checkout(event)
        }
    }

    private fun updateCart(cart: Map<String, Int>) {
        // Emptying the cart also closes the cart sheet. A non-empty cart leaves showCart as it
        // was, so adding items never opens the sheet.
        setState { copy(cart = cart, showCart = showCart && cart.isNotEmpty()) }
        pendingSaleTracker.set(cart.isNotEmpty())
        // A newer cart replaces a preview still being fetched for an older one.
        previewJob?.cancel()
        // A preview is launched for every new map, including an empty one.
        previewJob = viewModelScope.launch { refreshCartPreview(cart) }
    }

    /** Shift first, then subscription; the first failure shows its block. */
    private fun allow(): Boolean {
        // Both flags are read when the check runs, so a shift closed after the cart was filled
        // still blocks the sale.
        val ctx = WriteContext(shiftOpen = shiftManager.isOpen, subscriptionActive = subscriptionManager.state.value.canWrite())
        return when (writePolicy(ctx, WriteRequirements(needsShift = true, needsActiveSub = true))) {
            // Each block sets its flag and refuses the sale. The matching Dismiss event clears the
            // flag again.
            WriteDecision.ShiftClosed -> { setState { copy(shiftBlocked = true) }; false }
            WriteDecision.SubscriptionExpired -> { setState { copy(subBlocked = true) }; false }
            else -> true
        }
    }

    private fun checkout(e: BarEvent.Checkout) {
        // The lines are captured before the coroutine starts, so the sale uses the cart as it was
        // when Checkout arrived.
        val lines = current.cartLines
        // allow() is called last because it raises a block dialog when it fails. That dialog
        // therefore appears only when the cart is non-empty, no sale is running and ControlManager
        // permits writes.
        if (lines.isEmpty() || current.selling || !controlManager.allowWrite() || !allow()) return
        // selling stays true until the coroutine ends, so a second Checkout returns early at the
        // check above.
        setState { copy(selling = true) }
        viewModelScope.launch {
            // The unit price is the line amount divided by its quantity: a line of 3 with amount
            // 45000 sends 15000. The cost sent is the product's costPrice times the quantity.
            val items = lines.map { BarLine(it.product.id, it.qty, it.amount / it.qty, it.product.costPrice * it.qty) }
            val r = repo.sellDirect(items, e.payMethod)
            // An error whose message starts with "Out of stock" maps to OUT_OF_STOCK. Any other
            // error, including one with a null message, maps to ERROR_GENERIC.
            val failure = if ((r as? AppResult.Error)?.message?.startsWith("Out of stock") == true) UserMessage.OUT_OF_STOCK else UserMessage.ERROR_GENERIC
            notify(r, UserMessage.SOLD, failure)
            if (r is AppResult.Success) {
                // A debt is recorded only after a successful sale. It uses the same pay method and
                // a note listing each line as name × qty, for example "Cola × 2, Chips × 1".
                e.debt?.let { d ->
                    notifyIfFailed(debtRepository.addDebt(d.debtorId, d.name, d.phone, d.amount, e.payMethod,
                        note = lines.joinToString { "${it.product.name} × ${it.qty}" }))
                }
                // The cart is cleared here instead of through updateCart, so no new preview is
                // fetched. The preview map is emptied together with the cart.
                setState { copy(cart = emptyMap(), cartPreview = emptyMap(), showCart = false) }
                pendingSaleTracker.set(false)
            }
            // Reached after either a success or an error result, so checkout is enabled again even
            // when the sale failed.
            setState { copy(selling = false) }
        }
    }
}
