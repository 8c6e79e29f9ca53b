/*
 * Shows the report history screen for a ReportHistoryRoute entry, whose back action drops the top
 * key of the shared back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.reports.ReportHistoryScreen

internal class ReportHistoryRouteContent(private val backStack: SnapshotStateList<NavKey>) {
    @Composable
    operator fun invoke(it: ReportHistoryRoute) = Opaque {
        // Pops the current entry but never the root one
        val onBack = remember(backStack) { { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) } }
        // Because remember is keyed on the same backStack instance, every recomposition hands the
        // screen one unchanged onBack lambda.
        ReportHistoryScreen(onBack = onBack)
    }
}
