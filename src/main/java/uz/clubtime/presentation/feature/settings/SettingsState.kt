/*
 * Holds the settings screen's immutable state: profile and linked-account fields, products, plan
 * flags and subscription state. sub has no default, so each construction must supply it.
 */
package uz.clubtime.presentation.feature.settings

import uz.clubtime.data.billing.SubState
import uz.clubtime.domain.model.Product

data class SettingsState(
    val userName: String = "",
    val clubName: String = "",
    val telegram: String = "",
    val gmail: String = "",
    val appleConnected: Boolean = false,
    val apple: String = "",
    val avatarPath: String = "",
    val products: List<Product> = emptyList(),
    val isPro: Boolean = false,
    val sub: SubState,
    //  True while delete account runs
    val deleting: Boolean = false,
) {
    /**
     * Recomputed from products on every read, so it always matches the list.
     */
    val productCount: Int get() = products.size
}
