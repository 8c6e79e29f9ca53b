/*
 * Previews the sale of each cart entry through the repository, then replaces the stored preview.
 */
package uz.clubtime.presentation.feature.bar

internal suspend fun BarViewModel.refreshCartPreview(cart: Map<String, Int>) {
    val preview = cart.mapValues { (id, qty) -> repo.previewSale(id, qty) }
    setState { copy(cartPreview = preview) }
}
