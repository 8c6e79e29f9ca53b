/*
 * Shows the station-type editor for the prefix held in its route key, and turns the editor's back
 * and rename callbacks into edits of the shared back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

@Suppress("FunctionName", "unused")
class EditStationTypeContent(
    private val key: EditStationTypeRoute,
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke() {
        val prefix = key.prefix
        // Remembered per back-stack instance. It pops the top entry only when another one stays
        // below it, so the last route is never removed.
        val onBack = remember(backStack) {
            { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) }
        }
        val onEdit = remember(backStack) {
            // Закрыть редактор и заменить StationTypeRoute под ним
            // на маршрут с новым префиксом.
            { newPrefix: String ->
                if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                // After the editor is popped, a StationTypeRoute now on top is swapped for one
                // with the new prefix. For example, [StationTypeRoute("A"),
                // EditStationTypeRoute("A")] renamed to "B" leaves StationTypeRoute("B") showing.
                // If anything else is underneath, only the pop happens.
                if (backStack.lastOrNull() is StationTypeRoute) {
                    backStack.removeAt(backStack.lastIndex)
                    backStack.push(StationTypeRoute(prefix = newPrefix))
                }
            }
        }
        EditStationTypeHost(
            prefix = prefix, onBack = onBack, onRenamed = onEdit,
        )
    }
}
