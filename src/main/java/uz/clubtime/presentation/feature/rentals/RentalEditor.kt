/*
 * Form fields for adding or editing a rental item, with defaults for a blank new one.
 */
package uz.clubtime.presentation.feature.rentals

import uz.clubtime.domain.model.RentalKind

data class RentalEditor(
    val id: String = "",
    val name: String = "",
    val kind: RentalKind = RentalKind.CUE,
    val rateHourly: Long = 0L,
    val quantity: Int = 1,
    val isActive: Boolean = true,
) {
    /**
     * The defaults fail this check because the name is blank and the rate is 0.
     */
    val valid: Boolean get() = name.isNotBlank() && rateHourly > 0 && quantity > 0
}
