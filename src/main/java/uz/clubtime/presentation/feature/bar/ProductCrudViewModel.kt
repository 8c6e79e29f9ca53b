/*
 * Manages a product and category screen. It copies the repository's product and category flows
 * into state, turns UI events into state changes that open or close sheets and dialogs, and sends
 * writes to the repository. Each write-type event must first pass control.allowWrite() in onEvent,
 * and the branches that write must also pass allow(), which checks the subscription through the
 * write-policy use case. A save can pause in a low-price confirmation held in state, then adds or
 * updates the product, may restock it and may reopen a fresh form. Results go through notify, and
 * optional event texts are sent to the API with any failure swallowed.
 */
package uz.clubtime.presentation.feature.bar

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.i18n.stringsFor
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.formatMoney
import uz.clubtime.core.util.newId
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.domain.usecase.CheckWritePolicyUseCase
import uz.clubtime.domain.usecase.WriteContext
import uz.clubtime.domain.usecase.WriteDecision
import uz.clubtime.domain.usecase.WriteRequirements
import uz.clubtime.presentation.mvi.MviViewModel
import uz.clubtime.presentation.mvi.UserMessage

/**
 * CRUD + tuzatish MVI VM — mahsulot, kategoriya, ombor.
 */
class ProductCrudViewModel(
    private val repo: ProductRepository,
    private val subscription: SubscriptionManager,
    private val prefs: AppPreferences,
    private val api: TimeClubApi,
    private val control: ControlManager
) : MviViewModel<ProductCrudState, ProductCrudEvent>(ProductCrudState()) {
    /**
     * Called as a function inside allow() to turn the current subscription state into a
     * WriteDecision.
     */
    private val writePolicy = CheckWritePolicyUseCase()
    /**
     * Counter behind nextFormSeq, so each opened form gets a larger openSeq and two forms opened
     * in a row for the same product still differ in state.
     */
    private var formSeq = 0

    /**
     * Both flows go through collectWhileObserved, so state.products and state.categories follow
     * the repository, and one sync starts when the ViewModel is created.
     */
    init {
        repo.observeProducts().collectWhileObserved { products ->
            setState { copy(products = products) }
        }
        repo.observeCategories().collectWhileObserved { categories ->
            setState { copy(categories = categories) }
        }
        // The sync result is not read, so a failed sync produces no message.
        viewModelScope.launch { repo.sync() }
    }

    /** Umumiy gate: sub + ruxsat. Qaytarsa false → yozish bloklangan. */
    private fun allow(needsActiveSub: Boolean = false): Boolean {
        // The first WriteContext flag is always true here, so only canWrite() and needsActiveSub
        // vary, and every call in this class uses the default needsActiveSub = false.
        val decision = writePolicy(
            WriteContext(true, subscription.state.value.canWrite()),
            WriteRequirements(needsActiveSub = needsActiveSub)
        )
        // ShiftClosed still counts as allowed. Only SubscriptionExpired sets subBlocked, which
        // stays true until DismissSubBlocked, while StationLimitReached blocks with no state
        // change.
        return when (decision) {
            is WriteDecision.Allowed -> true
            is WriteDecision.ShiftClosed -> true
            is WriteDecision.SubscriptionExpired -> {
                setState { copy(subBlocked = true) }
                false
            }
            is WriteDecision.StationLimitReached -> false
        }
    }

    private fun fireEvent(text: String) {
        // Each call runs in its own coroutine, and runCatching swallows any exception from
        // notifyEvent, so a failed notification never reaches the user or stops the calling
        // branch.
        viewModelScope.launch { runCatching { api.notifyEvent(text) } }
    }

    /**
     * Read on every call, so a language change in prefs applies to the next text built.
     */
    private fun strings(): Strings = stringsFor(prefs.language)

    /**
     * open runs inside a launched coroutine, so it takes effect after onEvent returns. When the
     * action sheet was open, yield() lets other coroutines run between clearing actionFor and
     * opening the next sheet.
     */
    private fun transitionFromActions(open: () -> Unit) {
        val hadActionSheet = current.actionFor != null
        // Harakatlar varag'i ochiq bo'lsa, avval yopiladi, keyin yangi oyna ochiladi.
        viewModelScope.launch {
            if (hadActionSheet) {
                setState { copy(actionFor = null) }
                yield()
            }
            open()
        }
    }

    /**
     * Show-type events are listed too, so a blocked control stops opening these sheets and forms,
     * not only the writes. ConfirmLowPrice, ShowActions, SetQuery, ToggleSearch and the Hide and
     * Dismiss events fall into else.
     */
    private fun isWriteIntent(event: ProductCrudEvent): Boolean = when (event) {
        is ProductCrudEvent.NewProduct,
        is ProductCrudEvent.EditProduct,
        is ProductCrudEvent.SaveProduct,
        is ProductCrudEvent.DeleteProduct,
        is ProductCrudEvent.ShowRestock,
        is ProductCrudEvent.Restock,
        is ProductCrudEvent.ShowSetStock,
        is ProductCrudEvent.SetStock,
        is ProductCrudEvent.ShowCategoryChange,
        is ProductCrudEvent.ChangeCategory,
        is ProductCrudEvent.ShowCategoryCreate,
        is ProductCrudEvent.CreateCategory,
        is ProductCrudEvent.ShowCategoryEdit,
        is ProductCrudEvent.UpdateCategory,
        is ProductCrudEvent.DeleteCategory,
        is ProductCrudEvent.ShowDelete,
        is ProductCrudEvent.ShowStarter,
        is ProductCrudEvent.AddStarter -> true
        else -> false
    }

    override fun onEvent(event: ProductCrudEvent) {
        // Boshqaruv yozishga ruxsat bermasa, yozuv niyatlari shu yerda to'xtaydi —
        // allow() gate-ning tepasi.
        val isWrite = isWriteIntent(event)
        // A blocked event returns with no state change and no message.
        if (isWrite && !control.allowWrite()) return
        when (event) {
            is ProductCrudEvent.SetQuery -> setState { copy(query = event.query) }
            is ProductCrudEvent.ToggleSearch -> setState {
                // searchOpen here is the value before the toggle, so closing the search clears the
                // query and opening it keeps the query.
                copy(searchOpen = !searchOpen, query = if (searchOpen) "" else query)
            }

            // Yangi mahsulot formasi so'nggi saqlangan kategoriyani oldindan tanlaydi,
            // agar u hali ro'yxatda bo'lsa; event'dagi preset ustun turadi.
            is ProductCrudEvent.NewProduct -> setState {
                // If category c1 was saved last and has since been deleted, remembered is null,
                // and the form opens with no preset unless the event supplies one.
                val remembered = lastSavedCategoryId
                    ?.takeIf { id -> categories.any { it.id == id } }
                copy(
                    form = ProductFormState(
                        product = null,
                        presetCategoryId = event.presetCategoryId ?: remembered,
                        openSeq = nextFormSeq()
                    )
                )
            }
            is ProductCrudEvent.EditProduct -> transitionFromActions {
                setState {
                    copy(
                        form = ProductFormState(
                            product = event.product,
                            openSeq = nextFormSeq()
                        )
                    )
                }
            }
            is ProductCrudEvent.DismissForm -> setState { copy(form = null) }

            is ProductCrudEvent.SaveProduct -> {
                // allow() runs before the low-price check in saveProduct, so a blocked save never
                // opens the confirmation dialog.
                if (!allow()) return
                saveProduct(event.product, addAnother = event.addAnother, initialQty = event.initialQty)
            }
            is ProductCrudEvent.ConfirmLowPrice -> {
                // The three pending values are read before they are cleared. The save then resumes
                // with confirmedLowPrice = true, so saveProduct skips the price check.
                val pending = current.lowPriceFor
                val another = current.lowPriceAddAnother
                val qty = current.lowPriceQty
                setState { copy(lowPriceFor = null, lowPriceAddAnother = false, lowPriceQty = 0) }
                // The last two arguments are positional, so another and qty fill addAnother and
                // initialQty. When nothing was pending, confirming only clears the dialog fields.
                pending?.let { saveProduct(it, confirmedLowPrice = true, another, qty) }
            }
            is ProductCrudEvent.DismissLowPrice -> setState {
                copy(lowPriceFor = null, lowPriceAddAnother = false, lowPriceQty = 0)
            }
            is ProductCrudEvent.ShowDelete -> transitionFromActions { setState { copy(deleteFor = event.product) } }
            is ProductCrudEvent.HideDelete -> setState { copy(deleteFor = null) }
            is ProductCrudEvent.DeleteProduct -> viewModelScope.launch {
                if (!allow()) return@launch
                // Two known error messages become DeleteBlock values shown through deleteBlock,
                // and any other error goes through notifyIfFailed.
                val r = repo.deleteProduct(event.id)
                val blocked = when {
                    r is AppResult.Error && r.message == "product_in_use" -> DeleteBlock.IN_USE
                    r is AppResult.Error && r.message == "product_has_stock" -> DeleteBlock.HAS_STOCK
                    else -> null
                }
                if (r is AppResult.Success) {
                    notify(UserMessage.DELETED)
                } else if (blocked == null) {
                    notifyIfFailed(r)
                }
                // deleteBlock is set on every outcome, so a success or an unmapped error also
                // clears an earlier block. deleteFor is not touched here.
                setState { copy(deleteBlock = blocked) }
            }
            is ProductCrudEvent.DismissDeleteBlocked -> setState { copy(deleteBlock = null) }
            is ProductCrudEvent.DismissSubBlocked -> setState { copy(subBlocked = false) }

            is ProductCrudEvent.ShowRestock -> transitionFromActions { setState { copy(restockFor = event.product) } }
            is ProductCrudEvent.DismissRestock -> setState { copy(restockFor = null) }
            is ProductCrudEvent.Restock -> viewModelScope.launch {
                if (!allow()) return@launch
                // The stock in the event text comes from the product the repository returns after
                // the restock.
                val r = repo.restock(event.id, event.addQty)
                (r as? AppResult.Success)?.data?.let { p ->
                    if (prefs.notifKirim) fireEvent(strings().evtKirim(p.name, event.addQty, p.stock))
                }
                // The restock sheet closes whatever the result, and notify decides what to show
                // from r.
                notify(r, UserMessage.RESTOCKED)
                setState { copy(restockFor = null) }
            }
            is ProductCrudEvent.ShowSetStock -> transitionFromActions { setState { copy(setStockFor = event.product) } }
            is ProductCrudEvent.DismissSetStock -> setState { copy(setStockFor = null) }
            is ProductCrudEvent.SetStock -> viewModelScope.launch {
                if (!allow()) return@launch
                // The old stock is read from the local list before the write, because the returned
                // product already holds the new value. If the id is not in the list, the text
                // shows 0 as the old stock.
                val oldStock = current.products.firstOrNull { it.id == event.id }?.stock
                val r = repo.setStock(event.id, event.newStock)
                (r as? AppResult.Success)?.data?.let { p ->
                    val sN = strings()
                    if (prefs.notifEdit)
                        fireEvent(sN.evtEdit(p.name, "${sN.evtFieldStock}: ${oldStock ?: 0} → ${p.stock}"))
                }
                notify(r, UserMessage.SAVED)
                setState { copy(setStockFor = null) }
            }

            is ProductCrudEvent.ShowActions -> setState { copy(actionFor = event.product) }
            is ProductCrudEvent.HideActions -> setState { copy(actionFor = null) }

            is ProductCrudEvent.ShowCategoryChange -> transitionFromActions { setState { copy(categoryChangeFor = event.product) } }
            is ProductCrudEvent.HideCategoryChange -> setState { copy(categoryChangeFor = null) }
            is ProductCrudEvent.ChangeCategory -> viewModelScope.launch {
                if (!allow()) return@launch
                // The result of changeCategory is not reported. The also block closes the sheet as
                // soon as the coroutine is launched, so the sheet closes even when allow() then
                // blocks.
                repo.changeCategory(event.id, event.categoryId)
            }.also { setState { copy(categoryChangeFor = null) } }

            is ProductCrudEvent.ShowCategoryCreate -> setState { copy(categoryCreateOpen = true) }
            is ProductCrudEvent.HideCategoryCreate -> setState { copy(categoryCreateOpen = false) }
            is ProductCrudEvent.CreateCategory -> viewModelScope.launch {
                if (!allow()) return@launch
                val r = repo.addCategory(event.name, event.icon)
                notify(r, UserMessage.SAVED)
                setState { copy(categoryCreateOpen = false) }
            }
            is ProductCrudEvent.ShowCategoryEdit -> setState { copy(categoryEdit = event.category) }
            is ProductCrudEvent.HideCategoryEdit -> setState { copy(categoryEdit = null) }
            is ProductCrudEvent.UpdateCategory -> viewModelScope.launch {
                if (!allow()) return@launch
                val r = repo.updateCategory(event.category)
                notify(r, UserMessage.SAVED)
                setState { copy(categoryEdit = null) }
            }
            is ProductCrudEvent.DeleteCategory -> viewModelScope.launch {
                if (!allow()) return@launch
                // Mahsulotlari bor kategoriya o'chirilmaydi — lokal ro'yxat bo'yicha tekshiriladi.
                val inUse = current.products.any { it.categoryId == event.id }
                if (inUse) {
                    notify(UserMessage.CATEGORY_NOT_EMPTY)
                } else {
                    // The edit dialog closes only when a delete was attempted, so it stays open
                    // when the category still has products.
                    val r = repo.deleteCategory(event.id, null)
                    notify(r, UserMessage.DELETED)
                    setState { copy(categoryEdit = null) }
                }
            }

            is ProductCrudEvent.ShowStarter -> setState { copy(starterOpen = true) }
            is ProductCrudEvent.HideStarter -> setState { copy(starterOpen = false) }
            is ProductCrudEvent.AddStarter -> viewModelScope.launch {
                if (!allow()) return@launch
                // addStarter reports the number of products added, or an error, and notify handles
                // both the same way as the other writes.
                val r = addStarter(event.picks)
                notify(r, UserMessage.SAVED)
                setState { copy(starterOpen = false) }
            }
        }
    }

    /**
     * A sellPrice of 0 skips the check. With sell 5000 and cost 6000, the product is kept in
     * lowPriceFor and nothing is written. With sell 6000 and cost 5000, it is written at once.
     */
    private fun saveProduct(
        product: Product,
        confirmedLowPrice: Boolean = false,
        addAnother: Boolean = false,
        initialQty: Int = 0
    ) {
        if (!confirmedLowPrice && product.sellPrice > 0 && product.sellPrice < product.costPrice) {
            setState {
                copy(
                    lowPriceFor = product,
                    lowPriceAddAnother = addAnother,
                    lowPriceQty = initialQty
                )
            }
            return
        }
        viewModelScope.launch {
            // Whether the product is new depends on its id being in the local products list. The
            // repository is not asked.
            val old = current.products.firstOrNull { it.id == product.id }
            val isNew = old == null
            val r = if (old == null) repo.addProduct(product) else repo.updateProduct(product)
            // Tahrir event'i (faqat yozish muvaffaqiyatli bo'lsa + toggle yoqiq)
            if (old != null && r is AppResult.Success && prefs.notifEdit) {
                val sN = strings()
                val changes = mutableListOf<String>()
                // Only name, sell price and cost price are compared, so an edit that changes only
                // other fields, such as the category, sends no event.
                if (product.name != old.name) changes += "${sN.evtFieldName}: ${old.name} → ${product.name}"
                if (product.sellPrice != old.sellPrice)
                    changes += "${sN.evtFieldPrice}: ${formatMoney(old.sellPrice)} → ${formatMoney(product.sellPrice)}"
                if (product.costPrice != old.costPrice)
                    changes += "${sN.evtFieldCost}: ${formatMoney(old.costPrice)} → ${formatMoney(product.costPrice)}"
                if (changes.isNotEmpty()) fireEvent(sN.evtEdit(product.name, changes.joinToString(", ")))
            }
            notify(r, UserMessage.SAVED)
            val ok = r is AppResult.Success
            // The id is stored in the companion, so the next NewProduct in any instance of this
            // ViewModel preselects it.
            if (ok) lastSavedCategoryId = product.categoryId
            // Yangi mahsulot boshlang'ich miqdor bilan yaratilsa — omborga kirim
            // va kirim event'i.
            if (isNew && ok && initialQty > 0) {
                // This uses the id the form supplied, which is the one just passed to addProduct.
                // rs is not passed to notify, and only a success builds the event text.
                val rs = repo.restock(product.id, initialQty)
                (rs as? AppResult.Success)?.data?.let { p ->
                    if (prefs.notifKirim) fireEvent(strings().evtKirim(p.name, initialQty, p.stock))
                }
            }
            setState {
                // With addAnother and a successful save, a new form opens preset to the saved
                // category. Otherwise the form closes, including after a failed save.
                if (addAnother && ok) {
                    copy(form = ProductFormState(null, product.categoryId, nextFormSeq()))
                } else {
                    copy(form = null)
                }
            }
        }
    }

    /** Starter paketdagi tayyor pozitsiyalarni mavjud config'ga qo'shadi:
     *  yo'q kategoriyalarni yaratadi, mavjud nomlar o'tkazib yuboriladi
     *  (ustiga yozmaydi). */
    private suspend fun addStarter(picks: List<StarterPick>): AppResult<Int> {
        val s = strings()
        var added = 0
        var error: AppResult.Error? = null
        // Categories created for earlier groups are added here, so any later lookup with the same
        // title reuses them and does not create a duplicate.
        val catCache = current.categories.toMutableList()
        // Matching ignores case, so "Cola" is skipped if "cola" exists. Each pick's name is added
        // to this set before its add is tried, so a repeated name in picks is tried only once,
        // even when its first add fails.
        val existingNames = current.products.map { it.name.lowercase() }.toMutableSet()
        picks.groupBy { it.group }.forEach { (group, items) ->
            val catName = group.title(s)
            val existingCat = catCache.firstOrNull { it.name.equals(catName, ignoreCase = true) }
            val cat = if (existingCat != null) existingCat else {
                val r = repo.addCategory(catName, group.icon)
                if (r is AppResult.Success) r.data.also { catCache.add(it) } else {
                    // When a category cannot be created, its whole group is skipped and the error
                    // is kept, but the later groups still run.
                    error = r as? AppResult.Error
                    return@forEach
                }
            }
            items.forEach { pick ->
                val key = pick.name.lowercase()
                // Here return@forEach skips only this pick, not the whole group.
                if (!existingNames.add(key)) return@forEach
                val r = repo.addProduct(
                    Product(
                        id = newProductId(),
                        name = pick.name,
                        categoryId = cat.id,
                        sellPrice = pick.price,
                        costPrice = 0L,
                        unit = "dona",
                        unitValue = 1.0,
                        stock = 0
                    )
                )
                // Each error overwrites the last one, so only the most recent error survives to
                // the result.
                when (r) {
                    is AppResult.Success -> added += 1
                    is AppResult.Error -> error = r
                    else -> {}
                }
            }
        }
        // Copied to a local val because error is a captured var that cannot be smart-cast. If 3
        // products are added and 1 error occurs, the result is Success(3). If none are added and
        // an error occurs, that last error is returned. If there was nothing to add, the result is
        // Success(0).
        val fail = error
        return when {
            added > 0 -> AppResult.Success(added)
            fail != null -> fail
            else -> AppResult.Success(0)
        }
    }

    /**
     * Increments first, so the first form opened by this instance gets openSeq 1.
     */
    private fun nextFormSeq(): Int {
        formSeq += 1
        return formSeq
    }

    companion object {
        /** Bu sessiyada (process) so'nggi saqlangan kategoriya —
         *  yangi mahsulot formasida oldindan tanlanadi. */
        @Volatile private var lastSavedCategoryId: String? = null
    }

    /**
     * Called by addStarter for each product it creates, and the ids come from newId().
     */
    fun newProductId(): String = newId()
}
