package uz.clubtime.core.di

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/** The reservations view model; the start adds this module to Koin. */
val reservationsModule = module {
    // Koin builds it when the reservations screen first asks.
    viewModel(definition = ReservationsViewModelCreator())
}
