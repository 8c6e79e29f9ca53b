/*
 * Binds the add-card route to its screen; back and finish both pop one entry off the shared back
 * stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.AddCardScreen

/** Karta qo'shish — add card marshruti uchun nested Nav3 entry. */
internal class AddCardEntry(
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke(it: AddCardRoute) {
        Opaque {
            // The size guard keeps the root entry: with only one entry, both callbacks do nothing.
            AddCardScreen(
                onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
                onFinish = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
            )
        }
    }
}
