package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.navigation.EditStationTypeRoute
import uz.clubtime.presentation.navigation.StationTypeRoute

/** Istasyon turi tahriri. Prefix o‘zgarsa: edit yopiladi, type yangi prefix bilan qaytadan push qilinadi. */
internal fun EditStationTypeEntry(
    backStack: SnapshotStateList<NavKey>,
): @Composable (EditStationTypeRoute) -> Unit = { key ->
    Opaque {
        val prefix = key.prefix
        val onBack = remember(backStack) {
            { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) }
        }
        val onPrefixChange = remember(backStack) {
            { newPrefix: String ->
                // Eski edit+type ni yig‘ishtir, yangi prefixli pushla
                if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) // edit pop
                // Only when the editor sat directly on a type profile is that profile replaced;
                // otherwise just the editor closes and nothing new is pushed.
                if (backStack.lastOrNull() is StationTypeRoute) {
                    backStack.removeAt(backStack.lastIndex) // type pop
                    // The profile is pushed with the new prefix, so the stack ends on the renamed
                    // type rather than the stale one.
                    push(backStack, StationTypeRoute(newPrefix))
                }
            }
        }
        EditStationTypeHost(prefix, onBack, onPrefixChange)
    }
}
