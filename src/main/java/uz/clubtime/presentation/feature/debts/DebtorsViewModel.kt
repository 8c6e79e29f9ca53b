package uz.clubtime.presentation.feature.debts

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.receiveAsFlow
import uz.clubtime.core.util.AppResult
import uz.clubtime.data.repository.DebtRepository
import uz.clubtime.domain.model.DebtEntry
import uz.clubtime.domain.model.DebtorBalance
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.presentation.mvi.MviViewModel

/**
 * Qarzdorlar ekrani state'i. Ikki rejim:
 *  - [DebtorsState.openId] == null → qidiruv + qarzdorlar ro'yxati
 *  - [DebtorsState.openId] != null → tanlangan qarzdorning qarz daftari
 */
data class DebtorsState(
    val balances: List<DebtorBalance> = emptyList(),
    val query: String = "",
    val openId: String? = null,
    val entries: List<DebtEntry> = emptyList(),
) {
    /**
     * This is null while openId is set but balances has not yet emitted that debtor, or after the
     * debtor is deleted.
     */
    val open: DebtorBalance? get() = openId?.let { id -> balances.find { it.debtor.id == id } }

    /** Qidiruvga mos qarzdorlar — qidiruv bo'sh bo'lsa barchasi. */
    val visible: List<DebtorBalance>
        get() {
            // Matching ignores case and surrounding spaces. A query of "  ali " matches a name
            // such as "Alisher".
            val q = query.trim().lowercase()
            return if (q.isEmpty()) balances else balances.filter { b ->
                b.debtor.name.lowercase().contains(q) ||
                    b.debtor.phone.lowercase().contains(q)
            }
        }
}

sealed interface DebtorsEvent : UiEvent {
    data class Query(val text: String) : DebtorsEvent
    /** Ro'yxatdan qarzdorni ochish — daftari ko'rinadi. */
    data class Open(val id: String) : DebtorsEvent
    data object Close : DebtorsEvent
    /** Qarzni kamaytirish. */
    data class Pay(val amount: Long, val method: PayMethod, val note: String?) : DebtorsEvent
    /** Xaridorning qarz olib ketishi. */
    data class AddDebt(val amount: Long, val method: PayMethod, val note: String?) : DebtorsEvent
    data class Edit(val name: String, val phone: String?) : DebtorsEvent
    /** Yangi qarzdor (ism majburiy); birinchi yozuv sifatida qarz qayd etiladi. */
    data class Create(val name: String, val phone: String?, val amount: Long, val note: String?) : DebtorsEvent
    data object DeleteDebtor : DebtorsEvent
    /** Bitta daftar yozuvini o'chirish. */
    data class DeleteEntry(val id: String) : DebtorsEvent
}

/** Bir martalik toast turlari. */
enum class DebtToast { PAID, SAVED, DELETED, FAILED }

/** Qarzdorlar / qarz daftari uchun MVI. */
class DebtorsViewModel(
    private val debts: DebtRepository,
) : MviViewModel<DebtorsState, DebtorsEvent>(DebtorsState()) {

    /**
     * The buffer keeps toasts sent while no UI collects. trySend drops a toast rather than
     * suspending if the buffer is full.
     */
    private val _toasts = Channel<DebtToast>(Channel.BUFFERED)

    /** Saqlash natijasining bir martalik xabarlari (UI toast). */
    val toasts: Flow<DebtToast> = _toasts.receiveAsFlow()

    // Faqat ochiq qarzdorning daftariga obuna — ro'yxatda ortiqcha so'rov yo'q.
    private val openFlow = MutableStateFlow<String?>(null)

    init {
        collectWhileObserved(debts.observeBalances()) { list ->
            setState { copy(balances = list) }
        }
        // An id of null gives an empty list, so nothing queries entries while the list view is
        // shown.
        collectWhileObserved(openFlow.flatMapLatest { id ->
            if (id == null) flowOf(emptyList()) else debts.observeEntries(id)
        }) { list ->
            setState { copy(entries = list) }
        }
    }

    override fun onEvent(event: DebtorsEvent) {
        when (event) {
            is DebtorsEvent.Query -> setState { copy(query = event.text) }
            is DebtorsEvent.Open -> {
                openFlow.value = event.id
                // Entries are cleared right away so the previous debtor's book never flashes.
                // openFlow's flatMapLatest cancels the old subscription and loads the new one.
                setState { copy(openId = event.id, entries = emptyList()) }
            }
            DebtorsEvent.Close -> {
                openFlow.value = null
                setState { copy(openId = null) }
            }
            is DebtorsEvent.Pay -> {
                val id = current.openId ?: return
                write(DebtToast.PAID) { debts.addPayment(id, event.amount, event.method, event.note) }
            }
            is DebtorsEvent.AddDebt -> {
                // AddDebt needs the debtor's name and phone, not only the id, so it returns early
                // while the open debtor is not yet in balances.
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
                // A null id makes this a new debtor. On Success the new debtor opens at once, and
                // the repository's new id is available before the SAVED toast is sent.
                debts.addDebt(null, event.name, event.phone, event.amount, PayMethod.CASH, event.note).also { r ->
                    if (r is AppResult.Success) onEvent(DebtorsEvent.Open(r.data.id))
                }
            }
            DebtorsEvent.DeleteDebtor -> {
                val id = current.openId ?: return
                // Close runs before the delete so the entries subscription drops the debtor's id
                // first. The screen also returns to the list and does not keep showing a debtor
                // that is being removed.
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
            // Any exception thrown by the repository call is caught here and becomes null, so it
            // reports FAILED the same way as a non-Success result.
            val result = runCatching { block() }.getOrNull()
            _toasts.trySend(if (result is AppResult.Success) ok else DebtToast.FAILED)
        }
    }
}
