package uz.clubtime.core.di

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/** View models of sign-in, settings, account, devices and sync; the start adds this module to Koin. */
val accountViewModelsModule = module {
    // Koin resolves each view model's dependencies on first request, so order here and across
    // modules does not matter.
    viewModel(definition = AuthViewModelDefinition())
    viewModel(definition = SettingsViewModelDefinition())
    viewModel(definition = SyncViewModelDefinition())
    viewModel(definition = NotifyViewModelFactory())
    viewModel(definition = LogoutViewModelCreator())
    viewModel(definition = StaffViewModelFactory())
    viewModel(definition = BranchesViewModelCreator())
    viewModel(definition = PrinterViewModelCreator())
    viewModel(definition = DevicesViewModelFactory())
    viewModel(definition = ContactViewModelCreator())
}
