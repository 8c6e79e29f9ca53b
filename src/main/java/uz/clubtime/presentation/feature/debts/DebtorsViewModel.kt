/*
 * Runs the debtors screen. The repository's balance flow fills the debtor list, and the open
 * debtor's entry flow fills the entries. Events change the search query, open or close a debtor,
 * or start repository writes. The open id is kept both in state and in openFlow, and Open and
 * Close update both so the entries follow the selected debtor. Each write runs in viewModelScope
 * and reports its outcome once through the toast channel.
 */
package uz.clubtime.presentation.feature.debts

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow
import uz.clubtime.core.util.AppResult
import uz.clubtime.data.repository.DebtRepository
import uz.clubtime.domain.model.DebtEntry
import uz.clubtime.domain.model.DebtorBalance
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.presentation.mvi.MviViewModel

/** Qarzdorlar / qarz daftari uchun MVI. */
@OptIn(ExperimentalCoroutinesApi::class)
class DebtorsViewModel(
    val debts: DebtRepository,
) : MviViewModel<DebtorsState, DebtorsEvent>(DebtorsState()) {

    /**
     * A buffered channel lets trySend queue toasts while the buffer has room, and receiveAsFlow
     * hands each toast to a single collector.
     */
    private val _toasts = Channel<DebtToast>(Channel.BUFFERED)

    /** Saqlash natijasining bir martalik xabarlari (UI toast). */
    val toasts: Flow<DebtToast> = _toasts.receiveAsFlow()

    // Faqat ochiq qarzdorning daftariga obuna — ro'yxatda ortiqcha so'rov yo'q.
    private val openFlow = MutableStateFlow<String?>(null)

    init {
        debts.observeBalances().collectWhileObserved { list ->
            setState { copy(all = list) }
        }
        // flatMapLatest cancels the previous debtor's entry collection whenever openFlow emits a
        // new id.
        openFlow.flatMapLatest { id -> flow { collectDebtEntries(id, this@DebtorsViewModel) } }.collectWhileObserved { list ->
            setState { copy(entries = list) }
        }
    }

    override fun onEvent(event: DebtorsEvent) {
        when (event) {
            is DebtorsEvent.Query -> setState { copy(query = event.text) }
            is DebtorsEvent.Open -> {
                // Entries are cleared right away so the previous debtor's book never flashes.
                // openFlow's flatMapLatest cancels the old subscription and loads the new one,
                // which on the Main thread may deliver the new book before this line returns.
                setState { copy(openId = event.id, entries = emptyList()) }
                openFlow.value = event.id
            }
            // Close does not clear entries; only Open resets them.
            DebtorsEvent.Close -> {
                openFlow.value = null
                setState { copy(openId = null) }
            }
            is DebtorsEvent.Pay -> {
                // Pay is ignored when no debtor is open.
                val id = current.openId ?: return
                write(DebtToast.PAID) { debts.addPayment(id, event.amount, event.method, event.note) }
            }
            is DebtorsEvent.AddDebt -> {
                // The open debtor's id, name and phone are passed to addDebt along with the new
                // amount.
                val d = current.open?.debtor ?: return
                write(DebtToast.SAVED) {
                    debts.addDebt(d.id, d.name, d.phone, event.amount, event.method, event.note)
                }
            }
            is DebtorsEvent.Edit -> {
                val id = current.openId ?: return
                write(DebtToast.SAVED) { debts.updateDebtor(id, event.name, event.phone) }
            }
            is DebtorsEvent.Create -> write(DebtToast.SAVED) {
                // Create uses a null id and cash. On success it dispatches Open with the new id,
                // which happens before the SAVED toast is sent.
                debts.addDebt(null, event.name, event.phone, event.amount, PayMethod.CASH, event.note).also { r ->
                    if (r is AppResult.Success) onEvent(DebtorsEvent.Open(r.data.id))
                }
            }
            DebtorsEvent.DeleteDebtor -> {
                val id = current.openId ?: return
                // The id is captured before Close clears openId, so the delete still targets that
                // debtor.
                onEvent(DebtorsEvent.Close)
                write(DebtToast.DELETED) { debts.deleteDebtor(id) }
            }
            is DebtorsEvent.DeleteEntry -> write(DebtToast.DELETED) {
                debts.deleteEntry(event.id)
            }
        }
    }

    /** Yozuvni bajarib, [ok] toastini yuboradi; istisno/xato — [DebtToast.FAILED]. */
    private fun write(ok: DebtToast, block: suspend () -> AppResult<*>) {
        viewModelScope.launch {
            // runCatching turns any thrown exception into null, so both thrown errors and
            // non-Success results send FAILED.
            val result = runCatching { block() }.getOrNull()
            _toasts.trySend(if (result is AppResult.Success) ok else DebtToast.FAILED)
        }
    }
}
