package uz.clubtime.presentation.feature.reports

import uz.clubtime.data.local.SalesAggregate
import uz.clubtime.data.local.VoidedAgg
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.Station

/** Ҳисоботни қуриш учун хом маълумотлар тўплами. */
internal data class ReportInputs(
    val agg: SalesAggregate,
    val products: List<Product>,
    val stations: List<Station>,
    val voided: List<VoidedAgg>,
    // Қўлда киритилган ёзувлар.
    val manual: List<VoidedAgg>,
)
