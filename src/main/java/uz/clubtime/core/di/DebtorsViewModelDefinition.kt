package uz.clubtime.core.di

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.data.repository.DebtRepository
import uz.clubtime.presentation.feature.debts.DebtorsViewModel

/**
 * Koin factory for DebtorsViewModel; its only dependency is DebtRepository, taken from the scope
 * without a qualifier, and parameters are unused.
 */
internal class DebtorsViewModelDefinition : Function2<Scope, ParametersHolder, ViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        return DebtorsViewModel(
          scope.get<DebtRepository>(null, null),
        )
    }
}
