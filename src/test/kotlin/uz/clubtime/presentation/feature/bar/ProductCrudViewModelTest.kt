/*
 * Exercises ProductCrudViewModel's product and category editing over the BarTestRig repositories,
 * with the state observed from construction so its flows run. The category() helper creates one
 * category through the view model and returns its id, which the product tests use. The checks
 * cover saving with opening stock, editing, restocking, and the rule that a product with stock
 * cannot be deleted. They also cover the confirmation step for a sell price below cost, the
 * capitalised names, and the guard that keeps a category that still has products.
 */
package uz.clubtime.presentation.feature.bar

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import uz.clubtime.domain.model.Product
import uz.clubtime.presentation.mvi.UserMessage

/** Products and categories through ProductCrudViewModel over the real repository. */
class ProductCrudViewModelTest {
    private val rig = BarTestRig()
    /**
     * Observing starts with the view model, so every test sees repository updates.
     */
    private val vm = rig.crudViewModel().also { rig.observe(it.state) }

    @AfterTest
    fun tearDown() = rig.close()

    /**
     * A nested runBlocking inside a test's runBlocking; it returns the id of the only category.
     */
    private fun category(): String = runBlocking {
        vm.onEvent(ProductCrudEvent.CreateCategory("drinks", "drink"))
        rig.await(vm.state) { it.categories.isNotEmpty() }.categories.single().id
    }

    @Test
    fun productIsCreatedWithOpeningStockEditedRestockedAndOnlyDeletedWithoutStock() = runBlocking<Unit> {
        val cat = category()
        vm.onEvent(ProductCrudEvent.NewProduct())
        // A form with a null product is the create form.
        assertNull(rig.await(vm.state) { it.form != null }.form!!.product)
        // The product itself carries stock 0; the opening stock comes from initialQty.
        val cola = Product("p1", "cola", cat, 5_000, 3_000, "dona", 1.0, 0)
        vm.onEvent(ProductCrudEvent.SaveProduct(cola, initialQty = 4))
        // The opening quantity is booked as a restock after the product is stored; then the form closes.
        assertEquals(4, rig.await(vm.state) { s -> s.form == null && s.products.any { it.stock == 4 } }.products.single().stock)

        // Saving the same id again is an edit; stock 4 is passed so the edit keeps it, and the
        // name comes back capitalised.
        vm.onEvent(ProductCrudEvent.SaveProduct(cola.copy(name = "cola zero", stock = 4)))
        rig.await(vm.state) { s -> s.products.single().name == "Cola zero" }
        // Restock adds to the stock: 4 + 3 = 7.
        vm.onEvent(ProductCrudEvent.Restock("p1", 3))
        rig.await(vm.state) { s -> s.products.single().stock == 7 }

        vm.onEvent(ProductCrudEvent.DeleteProduct("p1"))
        // With 7 in stock, delete is refused with HAS_STOCK instead of removing the product.
        assertEquals(DeleteBlock.HAS_STOCK, rig.await(vm.state) { it.deleteBlock != null }.deleteBlock)
        vm.onEvent(ProductCrudEvent.DismissDeleteBlocked)
        // Once the stock is 0, the same delete goes through.
        vm.onEvent(ProductCrudEvent.SetStock("p1", 0))
        rig.await(vm.state) { s -> s.products.single().stock == 0 }
        vm.onEvent(ProductCrudEvent.DeleteProduct("p1"))
        rig.await(vm.state) { it.products.isEmpty() }
    }

    @Test
    fun sellPriceBelowCostIsSavedOnlyAfterConfirmation() = runBlocking<Unit> {
        val cat = category()
        // The sell price of 1 000 is below the cost of 2 000, so the save waits in lowPriceFor.
        vm.onEvent(ProductCrudEvent.SaveProduct(Product("p2", "Tea", cat, 1_000, 2_000, "dona", 1.0, 0)))
        assertEquals("p2", rig.await(vm.state) { it.lowPriceFor != null }.lowPriceFor!!.id)
        // Nothing is stored until the low price is confirmed.
        assertNull(rig.productsLocal.get("p2"))
        vm.onEvent(ProductCrudEvent.ConfirmLowPrice)
        rig.await(vm.state) { s -> s.products.any { it.id == "p2" } && s.lowPriceFor == null }
    }

    @Test
    fun categoryIsCreatedRenamedAndKeptWhileItHasProducts() = runBlocking<Unit> {
        val id = category()
        val c = vm.state.value.categories.single()
        // The category was created as "drinks" and is stored capitalised.
        assertEquals("Drinks", c.name)
        vm.onEvent(ProductCrudEvent.ShowCategoryEdit(c))
        vm.onEvent(ProductCrudEvent.UpdateCategory(c.copy(name = "cold drinks")))
        // A successful update also closes the category editor.
        rig.await(vm.state) { s -> s.categories.single().name == "Cold drinks" && s.categoryEdit == null }

        // The product is added straight through the repository; the view model sees it through its
        // flows.
        rig.products.addProduct(Product("p3", "Water", id, 2_000, 1_000, "dona", 1.0, 0))
        rig.await(vm.state) { it.products.isNotEmpty() }
        vm.onEvent(ProductCrudEvent.DeleteCategory(id))
        // Deleting a category that still holds a product emits CATEGORY_NOT_EMPTY and keeps the
        // category.
        withTimeout(5_000) { vm.events.first { it == UserMessage.CATEGORY_NOT_EMPTY } }
        assertEquals(1, rig.await(vm.state) { it.categories.isNotEmpty() }.categories.size)
    }
}
