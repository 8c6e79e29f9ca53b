/*
 * Wraps the reports view model's onEvent as a function that forwards each ReportsEvent.
 */
package uz.clubtime.desktop

import uz.clubtime.presentation.feature.reports.ReportsEvent
import uz.clubtime.presentation.feature.reports.ReportsViewModel

internal fun reportsEventHandler(viewModel: ReportsViewModel): (ReportsEvent) -> Unit =
    viewModel::onEvent
