package uz.clubtime.presentation.feature.reports

import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.domain.model.WorkShift

/** Kelgan har bir ro'yxatni `lim` bilan juftlab, pastdagi collector'ga uzatadi. */
class WorkShiftLimitCollector<T>(private val downstream: FlowCollector<Pair<List<WorkShift>, Long>>, private val lim: Long) : FlowCollector<Any?> {
    /**
     * The unchecked cast is only checked against List, so a non-list upstream value throws
     * ClassCastException here; element types are not checked.
     */
    override suspend fun emit(value: Any?) = downstream.emit(@Suppress("UNCHECKED_CAST") (value as List<WorkShift>) to lim)
}
