/*
 * Renders the contact screen as a composable entry; its back action pops the top key off the
 * shared back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.ContactScreen

class ContactContent(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Back does nothing when only one key remains, so the stack never becomes empty.
        ContactScreen(
            onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
        )
    }
}
