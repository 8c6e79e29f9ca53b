package uz.clubtime.presentation.feature.reports

import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.domain.model.SessionLog

/** Kelgan har bir ro'yxatni `lim` bilan juftlab, pastdagi collector'ga uzatadi. */
class SessionLogLimitCollector<T>(private val downstream: FlowCollector<Pair<List<SessionLog>, Long>>, private val lim: Long) : FlowCollector<Any?> {
    /**
     * A non-list value fails here with ClassCastException; a list holding other element types
     * fails later, where its items are read as SessionLog.
     */
    override suspend fun emit(value: Any?) = downstream.emit(@Suppress("UNCHECKED_CAST") (value as List<SessionLog>) to lim)
}
