package uz.clubtime.presentation.feature.bar

import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.Product

/**
 * Events the bar product screen sends to its handler; objects carry no data, classes carry the ids
 * or models the action needs.
 */
sealed interface ProductCrudEvent {
    /**
     * Sent on every edit of the search field, so the list can be filtered as the user types.
     */
    data class SetQuery(val query: String) : ProductCrudEvent

    /** Search'ni toggle qilish. */
    data object ToggleSearch : ProductCrudEvent

    /**
     * Open the create-product form. [presetCategoryId] — form ochilganda tanlangan
     * kategoriya; default null.
     */
    data class NewProduct(val presetCategoryId: String? = null) : ProductCrudEvent
    data class EditProduct(val product: Product) : ProductCrudEvent
    data object DismissForm : ProductCrudEvent
    /**
     * Forma Saqlash bosilganda. [initialQty] — yangi mahsulot uchun boshlang'ich ombor.
     * [addAnother] — "+ Yana qo'shish" tugmasidan kelsa true.
     */
    data class SaveProduct(
        val product: Product,
        val addAnother: Boolean = false,
        val initialQty: Int = 0,
    ) : ProductCrudEvent
    /**
     * Answers the low-price prompt raised on SaveProduct; confirming continues the save,
     * DismissLowPrice cancels it.
     */
    data object ConfirmLowPrice : ProductCrudEvent
    data object DismissLowPrice : ProductCrudEvent

    /**
     * Delete may be refused by the handler; the outcome is closed with DismissDeleteBlocked or
     * DismissSubBlocked.
     */
    data class DeleteProduct(val id: String) : ProductCrudEvent
    /** Modal "O'chirib bo'lmaydi" yopish. */
    data object DismissDeleteBlocked : ProductCrudEvent
    /** "Faol obunada" blokirovka modal yopish. */
    data object DismissSubBlocked : ProductCrudEvent
    data class ShowRestock(val product: Product) : ProductCrudEvent
    data object DismissRestock : ProductCrudEvent
    /**
     * addQty is added to the current stock of the product with this id.
     */
    data class Restock(val id: String, val addQty: Int) : ProductCrudEvent

    data class ShowSetStock(val product: Product) : ProductCrudEvent
    data object DismissSetStock : ProductCrudEvent
    /**
     * Unlike Restock, newStock replaces the stored quantity instead of adding to it.
     */
    data class SetStock(val id: String, val newStock: Int) : ProductCrudEvent

    // --- Product actions ---
    data class ShowActions(val product: Product) : ProductCrudEvent
    data object HideActions : ProductCrudEvent
    /** Open confirm-delete dialog. */
    data class ShowDelete(val product: Product) : ProductCrudEvent
    data object HideDelete : ProductCrudEvent
    /** Open change-category picker dialog. */
    data class ShowCategoryChange(val product: Product) : ProductCrudEvent
    data object HideCategoryChange : ProductCrudEvent
    /**
     * Moves the product with this id into the category with this categoryId.
     */
    data class ChangeCategory(val id: String, val categoryId: String) : ProductCrudEvent

    // --- Category management ---
    data object ShowCategoryCreate : ProductCrudEvent
    data object HideCategoryCreate : ProductCrudEvent
    data class CreateCategory(val name: String, val icon: String) : ProductCrudEvent
    /** Kategoriyani tahrirlash shaklini ochadi. */
    data class ShowCategoryEdit(val category: BarCategory) : ProductCrudEvent
    data object HideCategoryEdit : ProductCrudEvent
    data class UpdateCategory(val category: BarCategory) : ProductCrudEvent
    /** Kategoriyani o'chirish. */
    data class DeleteCategory(val id: String) : ProductCrudEvent

    // --- Starter menyu ---
    /** Boshlang'ich menyu modalini ochish. */
    data object ShowStarter : ProductCrudEvent
    data object HideStarter : ProductCrudEvent
    /** Tanlangan starterlarni qo'shadi. */
    data class AddStarter(val picks: List<StarterPick>) : ProductCrudEvent
}
