/*
 * Drives the expenses screen. The chosen report range and a page limit are combined and re-query
 * the repository for that range's time window, and flatMapLatest drops any earlier query. Each
 * result fills state with the first page of rows, the total, per-method sums and a has-more flag.
 * Events change the range or limit, or run add and delete through the repository. Their outcomes
 * go out as one-shot toasts on a buffered channel.
 */
package uz.clubtime.presentation.feature.expenses

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ServerClock
import uz.clubtime.data.repository.ExpenseRepository
import uz.clubtime.domain.model.ReportRange
import uz.clubtime.presentation.feature.reports.reportWindow
import uz.clubtime.presentation.feature.reports.sumByPayMethod
import uz.clubtime.presentation.mvi.MviViewModel

@OptIn(ExperimentalCoroutinesApi::class)
class ExpensesViewModel(
    val repo: ExpenseRepository,
) : MviViewModel<ExpensesState, ExpensesEvent>(ExpensesState()) {

    private val rangeFlow = MutableStateFlow(ReportRange.TODAY)
    private val limitFlow = MutableStateFlow(PAGE)
    private val _toasts = Channel<ExpenseToast>(Channel.BUFFERED)
    val toasts: Flow<ExpenseToast> = _toasts.receiveAsFlow()

    init {
        combine(rangeFlow, limitFlow) { r, lim -> r to lim }
            .flatMapLatest { (r, lim) ->
                val w = reportWindow(r)
                // Each result is paired with the range and limit that produced it, so state never
                // mixes a new range with old rows.
                repo.observeRange(w.start, w.endExclusive).map { Triple(r, lim, it) }
            }
            .collectWhileObserved { (r, lim, all) ->
                setState {
                    // Total and byMethod cover every row in the window, not just the shown page.
                    // For example, 120 rows with limit 50 show 50 rows, sum all 120 and set
                    // hasMore true.
                    copy(
                        range = r,
                        items = all.take(lim),
                        total = all.sumOf { it.amount },
                        byMethod = all.sumByPayMethod(),
                        hasMore = all.size > lim,
                    )
                }
            }
    }

    /** A tap on a row opens its delete confirmation; a second tap on the same row closes it. */
    fun toggle(id: String) {
        // The lookup searches only the rows already loaded into the page.
        setState { copy(pendingDelete = if (pendingDelete?.id == id) null else items.find { it.id == id }) }
    }

    override fun onEvent(event: ExpensesEvent) {
        when (event) {
            is ExpensesEvent.SetRange -> {
                rangeFlow.value = event.range
                // The limit is reset so a new range starts again at one page.
                limitFlow.value = PAGE
                setState { copy(range = event.range) }
            }
            // The limit grows by 50 each time, for example from 50 to 100, and the query re-emits
            // with more rows taken.
            ExpensesEvent.LoadMore -> limitFlow.value = limitFlow.value + PAGE
            is ExpensesEvent.Add -> viewModelScope.launch {
                val r = repo.add(event.amount, event.category, event.payMethod, event.note, ServerClock.now(), "")
                _toasts.trySend(if (r is AppResult.Success) ExpenseToast.SAVED else ExpenseToast.FAILED)
            }
            is ExpensesEvent.AskDelete -> setState { copy(pendingDelete = event.item) }
            ExpensesEvent.CancelDelete -> setState { copy(pendingDelete = null) }
            ExpensesEvent.ConfirmDelete -> {
                // Confirming with nothing pending does nothing.
                val item = current.pendingDelete ?: return
                // The pending item is cleared before the delete runs, so the dialog closes
                // whatever the result.
                setState { copy(pendingDelete = null) }
                viewModelScope.launch {
                    val r = repo.delete(item.id)
                    _toasts.trySend(if (r is AppResult.Success) ExpenseToast.DELETED else ExpenseToast.FAILED)
                }
            }
        }
    }

    private companion object {
        const val PAGE = 50
    }
}
