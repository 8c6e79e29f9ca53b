/*
 * Supplies an ExpensesViewModel built around the ExpenseRepository found in the given Koin scope,
 * creating a fresh view model on each invocation.
 */
package uz.clubtime.core.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import uz.clubtime.data.repository.ExpenseRepository
import uz.clubtime.presentation.feature.expenses.ExpensesViewModel

class ExpensesViewModelDefinition : Function2<Scope, ParametersHolder, ExpensesViewModel> {
    override fun invoke(scope: Scope, params: ParametersHolder): ExpensesViewModel =
        ExpensesViewModel(scope.get<ExpenseRepository>())
}
