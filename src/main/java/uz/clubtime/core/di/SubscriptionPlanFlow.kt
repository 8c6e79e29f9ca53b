package uz.clubtime.core.di

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.data.billing.SubState

/**
 * Flow, который на каждое значение [SubState] эмитит plan-кодовое имя
 * текущей подписки (`"trial"`, код плана или `"none"`). Используется в
 * reportAnalyticsUser для выставления `setUserProperty("plan", plan)`.
 */
internal class SubscriptionPlanFlow(
  private val upstream: Flow<SubState>,
) : Flow<String> {
  /**
   * Nothing is emitted until collected; each collect starts a fresh upstream collection, and
   * upstream errors propagate to the collector.
   */
  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(PlanMappingCollector(collector))
  }
}
