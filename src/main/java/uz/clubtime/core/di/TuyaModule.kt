/*
 * Koin module for the smart plugs. The cloud client, LAN registry, discovery, hint sync, event bus
 * and plug controller are single instances, and the bind use case is built anew on every lookup.
 */
package uz.clubtime.core.di

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import uz.clubtime.data.tuya.PlugController
import uz.clubtime.data.tuya.PlugEventBus
import uz.clubtime.data.tuya.TuyaClient
import uz.clubtime.data.tuya.lan.TuyaLanClient
import uz.clubtime.data.tuya.lan.TuyaLanDiscovery
import uz.clubtime.data.tuya.lan.TuyaLanHintSync
import uz.clubtime.data.tuya.lan.TuyaLanRegistry
import uz.clubtime.domain.usecase.BindTuyaDeviceUseCase

/** Tuya plugs: cloud client, LAN registry/discovery/hint sync, plug controller and the settings view model. */
val tuyaModule = module {
    single { TuyaClient(get(), get()) }
    single { TuyaLanRegistry(get()) }
    single { TuyaLanClient() }
    single { TuyaLanDiscovery(get(), get()) }
    single { TuyaLanHintSync(get(), get()) }
    // One bus for the program, so producers and listeners meet on the same instance.
    single { PlugEventBus() }
    // The LAN client argument is requested by its concrete type; the other three are resolved by
    // their parameter types.
    single { PlugController(get(), get<TuyaLanClient>(), get(), get()) }
    // A `factory`, so each lookup returns a fresh use case rather than a shared one.
    factory { BindTuyaDeviceUseCase(get()) }
    viewModel(definition = TuyaViewModelCreator())
}
