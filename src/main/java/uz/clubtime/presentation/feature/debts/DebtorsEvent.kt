/*
 * Defines a closed set of immutable event values, each a data class or data object, so a handler
 * can match them exhaustively with when and need no else branch.
 */
package uz.clubtime.presentation.feature.debts

import uz.clubtime.domain.model.PayMethod

sealed interface DebtorsEvent {
    data class Query(val text: String) : DebtorsEvent
    data class Open(val id: String) : DebtorsEvent
    data object Close : DebtorsEvent
    /**
     * Pay and AddDebt carry identical fields, so only the event type tells them apart.
     */
    data class Pay(val amount: Long, val method: PayMethod, val note: String) : DebtorsEvent
    data class AddDebt(val amount: Long, val method: PayMethod, val note: String) : DebtorsEvent
    data class Edit(val name: String, val phone: String) : DebtorsEvent
    data object DeleteDebtor : DebtorsEvent
    data class DeleteEntry(val id: String) : DebtorsEvent
    data class Create(val name: String, val phone: String, val amount: Long, val note: String) : DebtorsEvent
}
