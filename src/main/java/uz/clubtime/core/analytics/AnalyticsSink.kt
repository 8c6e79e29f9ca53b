/*
 * Analytics calls every installed sink and ignores any exception it throws.
 */
package uz.clubtime.core.analytics

/** A destination for events. */
interface AnalyticsSink {
    /**
     * Analytics.event removes null-valued params before calling this.
     */
    fun event(name: String, params: Map<String, Any?>)
    fun setUserId(id: String?)
    fun setUserProperty(name: String, value: String?)
}
