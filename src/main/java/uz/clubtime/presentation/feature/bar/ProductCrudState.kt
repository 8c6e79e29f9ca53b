package uz.clubtime.presentation.feature.bar

import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.Product

/** Состояние экрана товаров бара. */
data class ProductCrudState(
    val products: List<Product> = emptyList(),
    val categories: List<BarCategory> = emptyList(),
    /** Строка поиска по товарам. */
    val query: String = "",
    /** Открыт ли поиск. */
    val searchOpen: Boolean = false,
    /** Открыт sheet товара (добавление/редактирование). */
    val form: ProductFormState? = null,
    /** Sheet «Пополнение» для товара. */
    val restockFor: Product? = null,
    val lowPriceFor: Product? = null,
    val lowPriceAddAnother: Boolean = false,
    val lowPriceQty: Int = 0,
    /** Sheet «Внести остаток». */
    val setStockFor: Product? = null,
    /** Sheet действий с товаром. */
    val actionFor: Product? = null,
    /** Sheet «Сменить категорию». */
    val categoryChangeFor: Product? = null,
    /** Товар в подтверждении удаления + блокировка. */
    val deleteFor: Product? = null,
    val deleteBlock: DeleteBlock? = null,
    val subBlocked: Boolean = false,
    /** Диалог «Новая категория». */
    val categoryCreateOpen: Boolean = false,
    /** Редактируемая категория. */
    val categoryEdit: BarCategory? = null,
    val starterOpen: Boolean = false,
) {
    /** Число товаров в категории. */
    fun countIn(c: BarCategory) = products.count { it.categoryId == c.id }

    /** Отфильтрованные по поиску товары категории. */
    fun productsIn(c: BarCategory) = products.filter {
        // A blank query, including one of only spaces, shows every product of the category;
        // otherwise matching is a case-insensitive substring test on the name.
        it.categoryId == c.id && (query.isBlank() || it.name.contains(query, ignoreCase = true))
    }

    /** Товары без валидной категории (orphan). */
    val orphanProducts get() = products.filter { p -> categories.none { it.id == p.categoryId } }

    /**
     * This checks the full product list, not the filtered one, so a search with no hits does not
     * make the screen count as empty.
     */
    val isEmpty get() = products.isEmpty()
}
