/*
 * Pairs each list from an untyped upstream flow with the fixed lim value, using
 * SessionLogLimitCollector for the pairing.
 */
package uz.clubtime.presentation.feature.reports

import kotlinx.coroutines.flow.Flow
import uz.clubtime.domain.model.SessionLog

/** Upstream ro'yxatlarini `lim` bilan juftlaydigan map oqimi. */
class SessionLogLimitFlow(private val upstream: Flow<Any?>, private val lim: Long) : Flow<Pair<List<SessionLog>, Long>> {
    /**
     * Each upstream value is cast to List during collection, so a non-list value throws there.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Pair<List<SessionLog>, Long>>) =
        upstream.collect(uz.clubtime.presentation.feature.reports.SessionLogLimitCollector<Any?>(collector, lim))
}
