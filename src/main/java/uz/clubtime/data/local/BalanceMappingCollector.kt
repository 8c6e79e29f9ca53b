/*
 * Turns each emitted list of balance query rows into DebtorBalance models and emits the mapped
 * list downstream, so each upstream list gives exactly one downstream list.
 */
package uz.clubtime.data.local

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.Instant
import uz.clubtime.db.SelectWithBalance
import uz.clubtime.domain.model.DebtorBalance
import uz.clubtime.domain.model.Debtor

class BalanceMappingCollector(private val downstream: FlowCollector<List<DebtorBalance>>) : FlowCollector<List<SelectWithBalance>> {
    override suspend fun emit(value: List<SelectWithBalance>) {
        // ts and lastTs are read as epoch seconds, and an empty list is passed on as an empty
        // list.
        downstream.emit(value.map { r ->
            DebtorBalance(
                debtor = Debtor(r.id, r.name, r.phone, r.note, Instant.fromEpochSeconds(r.ts)),
                balance = r.balance.toLong(),
                lastActivity = Instant.fromEpochSeconds(r.lastTs),
            )
        })
    }
}
