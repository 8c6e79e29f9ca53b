package uz.clubtime.presentation.feature.reports

import uz.clubtime.data.local.SalesAggregate
import uz.clubtime.data.local.VoidedAgg
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.Station

/**
 * Hisobot kirishlarini `(agg, products, stations, voided, manual)` tartibida bitta
 * `ReportInputs` ga jamlaydi.
 */
internal fun reportInputsOf(
    agg: SalesAggregate,
    p: List<Product>,
    st: List<Station>,
    vd: List<VoidedAgg>,
    mn: List<VoidedAgg>,
): ReportInputs = ReportInputs(agg, p, st, vd, mn)
