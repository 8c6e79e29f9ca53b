/*
 * Pairs each list from an untyped upstream flow with the fixed lim value, using
 * WorkShiftLimitCollector for the pairing.
 */
package uz.clubtime.presentation.feature.reports

import kotlinx.coroutines.flow.Flow
import uz.clubtime.domain.model.WorkShift

/** Upstream ro'yxatlarini `lim` bilan juftlaydigan map oqimi. */
class WorkShiftLimitFlow(private val upstream: Flow<Any?>, private val lim: Long) : Flow<Pair<List<WorkShift>, Long>> {
    /**
     * Each upstream value is cast to List during collection, so a non-list value throws there.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Pair<List<WorkShift>, Long>>) =
        upstream.collect(uz.clubtime.presentation.feature.reports.WorkShiftLimitCollector<Any?>(collector, lim))
}
