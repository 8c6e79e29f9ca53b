/*
 * Callback that sends the view model a ShowCategoryEdit event for its category.
 */
package uz.clubtime.presentation.feature.bar

import uz.clubtime.domain.model.BarCategory

internal class BarCategoryEditAction(private val crudVm: ProductCrudViewModel, private val c: BarCategory) : () -> Unit {
    override fun invoke() { crudVm.onEvent(ProductCrudEvent.ShowCategoryEdit(c)) }
}
