/*
 * Shows the add-card screen, and on either back or done removes the top back-stack entry, but
 * never the last remaining one, so the root screen stays.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.AddCardScreen

class AddCardPageContent(private val backStack: SnapshotStateList<NavKey>) {

    @Composable
    operator fun invoke() {
        AddCardScreen(
            onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
            onDone = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
        )
    }
}
