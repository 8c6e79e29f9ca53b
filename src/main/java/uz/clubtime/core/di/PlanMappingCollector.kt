package uz.clubtime.core.di

import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.data.billing.SubState

/**
 * Collector который превращает [SubState] в plan-кодовое имя и пересылает дальше.
 */
internal class PlanMappingCollector(
  private val collector: FlowCollector<String>,
) : FlowCollector<SubState> {
  override suspend fun emit(value: SubState) {
    // Trial wins over planCode: a trial with planCode "pro" still reports "trial"; a null planCode
    // outside trial reports "none".
    val plan = when {
      value.isTrial -> "trial"
      else -> value.planCode ?: "none"
    }
    collector.emit(plan)
  }
}
