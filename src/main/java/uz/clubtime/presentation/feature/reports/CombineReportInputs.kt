/*
 * Packs the sales aggregate, products, stations and the voided and manual VoidedAgg lists into one
 * ReportInputs value.
 */
package uz.clubtime.presentation.feature.reports

import uz.clubtime.data.local.SalesAggregate
import uz.clubtime.data.local.VoidedAgg
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.Station

/**
 * voided and manual share a type, so swapping them still compiles.
 */
private fun combineReportInputs(agg: SalesAggregate, products: List<Product>, stations: List<Station>,
                                voided: List<VoidedAgg>, manual: List<VoidedAgg>,
): ReportInputs = ReportInputs(agg, products, stations, voided, manual)
