package uz.clubtime.presentation.feature.rentals

sealed interface RentalItemsEvent {
    data object New : RentalItemsEvent
    data object Refresh : RentalItemsEvent

    /** Открыть предмет на редактирование. */
    data class Open(val id: String) : RentalItemsEvent

    /** Изменение полей формы. */
    data class Edit(val change: RentalEditor.() -> RentalEditor) : RentalItemsEvent
    data object Save : RentalItemsEvent
    data object Dismiss : RentalItemsEvent

    /** Удаление — в два шага, с подтверждением. */
    data class AskDelete(val id: String) : RentalItemsEvent
    data object CancelDelete : RentalItemsEvent
    data object ConfirmDelete : RentalItemsEvent
}
