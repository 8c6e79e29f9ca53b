package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.expenses.ExpensesScreen

/**
 * Expenses entry: Expenses feature screen with back navigation.
 *
 * Connects [ExpensesRoute] to the real [ExpensesScreen] composable with
 * onBack removing the top entry while more than one remains.
 */
internal class ExpensesEntry(private val backStack: SnapshotStateList<NavKey>) {

    @Composable
    operator fun invoke(it: ExpensesRoute) = Opaque {
        // The size check keeps the root entry, so back from a lone Expenses screen leaves the
        // stack unchanged instead of emptying it.
        ExpensesScreen(onBack = {
            if (backStack.size > 1) {
                // Removing the last index pops only the top entry, returning to whichever screen
                // pushed this one.
                backStack.removeAt(backStack.lastIndex)
            }
        })
    }
}
