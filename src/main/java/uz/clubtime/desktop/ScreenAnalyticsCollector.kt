/*
 * Reports each non-null navigation key a flow emits to Analytics as a screen.
 */
package uz.clubtime.desktop

import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.core.analytics.Analytics

object ScreenAnalyticsCollector : FlowCollector<NavKey?> {
    override suspend fun emit(value: NavKey?) {
        // Null is ignored.
        value?.let { Analytics.screenOf(it) }
    }
}
