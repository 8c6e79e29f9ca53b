/*
 * Supplies a Koin factory function that builds the printer settings view model from the
 * preferences, the API client and the printer bridge.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.print.PrinterBridge
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.presentation.feature.settings.PrinterViewModel

internal class PrinterViewModelCreator : (Scope, ParametersHolder) -> PrinterViewModel {
    /**
     * The lookup order matches the constructor, and the parameters go unused.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): PrinterViewModel =
        PrinterViewModel(
            scope.get<AppPreferences>(),
            scope.get<TimeClubApi>(),
            scope.get<PrinterBridge>(),
        )
}
