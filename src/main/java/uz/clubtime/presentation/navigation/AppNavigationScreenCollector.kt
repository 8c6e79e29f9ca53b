/*
 * Collects a flow of nullable navigation keys and reports each key that is present to analytics as
 * a screen.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.core.analytics.Analytics

/** Passes each non-null key to [Analytics.screenOf]. */
private object AppNavigationScreenCollector : FlowCollector<NavKey?> {
    override suspend fun emit(key: NavKey?) {
        key?.let(Analytics::screenOf)
    }
}
