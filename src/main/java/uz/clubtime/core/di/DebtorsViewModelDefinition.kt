/*
 * Koin factory function that builds a DebtorsViewModel from the DebtRepository in the calling
 * scope; the ParametersHolder is not read.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.data.repository.DebtRepository
import uz.clubtime.presentation.feature.debts.DebtorsViewModel

internal class DebtorsViewModelDefinition : Function2<Scope, ParametersHolder, DebtorsViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DebtorsViewModel {
        return DebtorsViewModel(
          scope.get<DebtRepository>(null, null),
        )
    }
}
