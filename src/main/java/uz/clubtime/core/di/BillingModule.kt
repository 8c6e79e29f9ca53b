package uz.clubtime.core.di

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/** View models of the subscription, payment and card screens; the start adds this module to Koin. */
val billingViewModelsModule = module {
    // Each screen owner gets its own instance of these view models.
    viewModel(definition = BillingViewModelFactory())
    viewModel(definition = AutopayViewModelFactory())
    viewModel(definition = PayProcessViewModelFactory())
}
