package uz.clubtime.core.di

import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.core.analytics.Analytics

/**
 * Collector, который выставляет полученное plan-кодовое имя как свойство
 * пользователя `plan` в [Analytics].
 */
internal class PlanAnalyticsCollector(
  private val analytics: Analytics,
) : FlowCollector<String> {
  /**
   * Each emitted value overwrites the previous "plan" property, so only the latest plan stays set.
   */
  override suspend fun emit(value: String) {
    analytics.setUserProperty("plan", value)
  }
}
