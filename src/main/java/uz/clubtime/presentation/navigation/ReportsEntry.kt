package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.reports.ReportsScreen

/**
 * Reports entry: Reports feature screen with navigation hooks.
 *
 * Connects [ReportsRoute] to the real [ReportsScreen] composable wired with
 * the navigation sub-routes:
 * - BarReportRoute
 * - StationReportRoute
 * - ReportHistoryRoute
 * - ShiftsRoute
 * - ReservationHistoryRoute
 * - DebtorsRoute
 * - ExpensesRoute
 */
internal class ReportsEntry(private val backStack: SnapshotStateList<NavKey>) {

    /**
     * Each callback pushes one fixed route onto the shared back stack, so a repeated tap adds
     * another entry for the same route.
     */
    @Composable
    operator fun invoke(it: ReportsRoute) = Opaque {
        // Every sub-route here is a singleton object, so a pushed entry carries no per-item
        // arguments.
        ReportsScreen(
            onBarReportClick = { backStack.push(BarReportRoute) },
            onStationReportClick = { backStack.push(StationReportRoute) },
            onReportHistoryClick = { backStack.push(ReportHistoryRoute) },
            onShiftsClick = { backStack.push(ShiftsRoute) },
            onReservationHistoryClick = { backStack.push(ReservationHistoryRoute) },
            onDebtorsClick = { backStack.push(DebtorsRoute) },
            onExpensesClick = { backStack.push(ExpensesRoute) },
        )
    }
}
