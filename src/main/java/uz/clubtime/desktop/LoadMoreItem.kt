/*
 * Renders a load-more button as a lazy list item that, when clicked, sends a LoadMoreReceipts
 * event to the reports view model.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import uz.clubtime.presentation.feature.reports.ReportsEvent
import uz.clubtime.presentation.feature.reports.ReportsViewModel

class LoadMoreItem(private val vm: ReportsViewModel) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        DeskLoadMoreButton(200, { vm.onEvent(ReportsEvent.LoadMoreReceipts) })
    }
}
