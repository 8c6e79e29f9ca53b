package uz.clubtime.presentation.feature.rentals

import uz.clubtime.domain.model.RentalItem

/**
 * Screen state for rental items; a null editor means no form is open and a null confirmDeleteId
 * means no delete is pending.
 */
data class RentalItemsState(
    val items: List<RentalItem> = emptyList(),
    /** Количество занятых единиц по предмету: itemId → busy. */
    val busy: Map<String, Int> = emptyMap(),
    /** Открыт диалог добавления/редактирования. */
    val editor: RentalEditor? = null,
    /** Предмет ожидает подтверждения удаления. */
    val confirmDeleteId: String? = null,
    val saving: Boolean = false,
    val deleting: Boolean = false,
    val refreshing: Boolean = false,
)
