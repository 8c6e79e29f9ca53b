/*
 * Koin module that wires the program's shared objects. It holds preferences and tokens, the HTTP
 * client and API, one database with its local data sources, and the sync, repository and helper
 * singletons. It also includes the feature modules that hold the view models. Each `single` is
 * built once, on first lookup, and each `get()` resolves a constructor argument by its declared
 * type. So the order of definitions does not matter, but every type requested must be defined in
 * some module started together with this one. The `SqlDriver` and the `Settings` given to
 * `AppPreferences` are not defined in this module.
 */
package uz.clubtime.core.di

import app.cash.sqldelight.db.SqlDriver
import uz.clubtime.core.push.PushRegistrar
import uz.clubtime.core.review.ReviewPrompt
import uz.clubtime.data.billing.AutopayRepository
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.local.CategoryLocalDataSource
import uz.clubtime.data.local.DebtLocalDataSource
import uz.clubtime.data.local.ExpenseLocalDataSource
import uz.clubtime.data.local.NotificationLocalDataSource
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.local.ProductLocalDataSource
import uz.clubtime.data.local.RejectedOpDataSource
import uz.clubtime.data.local.RentalItemLocalDataSource
import uz.clubtime.data.local.SaleLocalDataSource
import uz.clubtime.data.local.SessionLogLocalDataSource
import uz.clubtime.data.local.StationDesignLocalDataSource
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.local.StationTypeLocalDataSource
import uz.clubtime.data.local.WorkShiftLocalDataSource
import uz.clubtime.data.repository.AuthRepositoryImpl
import uz.clubtime.data.repository.DebtRepository
import uz.clubtime.data.repository.ExpenseRepository
import uz.clubtime.data.repository.ProductRepositoryImpl
import uz.clubtime.data.repository.RentalRepository
import uz.clubtime.data.repository.ReportRepositoryImpl
import uz.clubtime.data.repository.StationRepositoryImpl
import uz.clubtime.data.reservations.ReservationRepository
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.IdAliasStore
import uz.clubtime.data.sync.SyncManager
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.data.tuya.PlugController
import uz.clubtime.data.update.UpdateChecker
import uz.clubtime.db.TimeClubDb
import uz.clubtime.domain.repository.AuthRepository
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.domain.repository.ReportRepository
import uz.clubtime.domain.repository.StationRepository
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import uz.clubtime.presentation.feature.bar.PendingSaleTracker
import uz.clubtime.presentation.feature.onboarding.OnboardingController
import uz.clubtime.presentation.feature.stations.ReminderWatcher
import uz.clubtime.core.network.TokenStore
import uz.clubtime.core.network.createHttpClient
import uz.clubtime.core.notify.DeepLinkBus
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.ClubSwitch
import uz.clubtime.core.util.ServerClock
import uz.clubtime.core.util.SessionStores
import uz.clubtime.data.remote.api.TimeClubApi

/** Common definitions beside [platformModule]; the start runs `startKoin { modules(platformModule(), appModule) }`. */
val appModule = module {
    // The trusted clock reads and keeps its floor/offset in the same preferences.
    single { AppPreferences(get()).also { ServerClock.attach(it) } }
    // Built only when first requested, after which every consumer shares the same instance.
    single { TokenStore(get()) }
    // The three arguments are resolved by type when the first `HttpClient` is requested. A
    // definition that needs `HttpClient` while building one of them would fail at that point.
    single<HttpClient> { createHttpClient(get(), get(), get()) }
    single { TimeClubApi(get()) }
    // App-wide scope for work that outlives a screen (sync, shift, Tuya).
    single<CoroutineScope> { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    // These are single instances, so every view model and service sees the same object. A station
    // id that `DesktopNotifier` posts to the `DeepLinkBus` reaches the navigation only because
    // both hold this one bus.
    single { ClubSwitch() }
    single { SessionStores() }
    single { DeepLinkBus() }

    // Local data over the one database.
    single { TimeClubDb(get<SqlDriver>()) }
    // Each data source wraps the same `TimeClubDb` single.
    single { OutboxDataSource(get()) }
    single { RejectedOpDataSource(get()) }
    single { StationLocalDataSource(get()) }
    single { StationTypeLocalDataSource(get()) }
    single { StationDesignLocalDataSource(get()) }
    single { ProductLocalDataSource(get()) }
    single { CategoryLocalDataSource(get()) }
    single { SaleLocalDataSource(get(), get()) }
    single { SessionLogLocalDataSource(get(), get()) }
    single { ExpenseLocalDataSource(get()) }
    single { DebtLocalDataSource(get()) }
    single { WorkShiftLocalDataSource(get()) }
    single { RentalItemLocalDataSource(get()) }
    single { NotificationLocalDataSource(get()) }
    // Sync, the control lock and the repositories.
    single { IdAliasStore() }
    single { SyncStatus(get()) }
    single { ControlManager(get(), get(), get()) }
    // The twenty arguments are filled by type inference from the constructor's parameters. Adding
    // a parameter needs one more `get()` here and a definition of its type in a started module.
    single { SyncManager(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    single { ReservationRepository(get(), get(), get()) }
    // Registered only under the interface, so callers must ask for `AuthRepository`;
    // `get<AuthRepositoryImpl>()` would not resolve. The same holds for the other `single<...>`
    // bindings here.
    single<AuthRepository> { AuthRepositoryImpl(get(), get(), get(), get(), get()) }
    // Sixteen injected dependencies, matched by type in constructor order.
    single<StationRepository> { StationRepositoryImpl(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    single<ProductRepository> { ProductRepositoryImpl(get(), get(), get(), get(), get(), get(), get(), get()) }
    single { ExpenseRepository(get(), get()) }
    single { DebtRepository(get(), get()) }
    single { RentalRepository(get(), get(), get()) }
    single<ReportRepository> { ReportRepositoryImpl(get()) }
    // Subscription, update, push and review helpers live for the whole program. Whatever state
    // they keep outlives any screen.
    single { SubscriptionManager(get(), get()) }
    single { AutopayRepository(get()) }
    single { UpdateChecker(get(), get()) }
    single { PushRegistrar(get(), get(), get(), get()) }
    single { ReviewPrompt(get(), get(), get()) }
    single { OnboardingController(get()) }
    // A single instance, so what it tracks survives bar view models being created and destroyed.
    single { PendingSaleTracker() }
    // One limit watcher for the program, whichever stations view models are open.
    single { ReminderWatcher(get(), get(), get(), get(), get(), get(), get<PlugController>()) }

    // View models; the feature modules hold theirs (and Tuya its plugs).
    includes(reportsModule, reservationsModule, accountViewModelsModule, billingViewModelsModule, tuyaModule)
    // Unlike the singles above, view model definitions give each owning screen its own instance,
    // so per-screen state belongs here.
    viewModel(definition = StationsViewModelFactory())
    viewModel(definition = StationTypesViewModelDefinition())
    viewModel(definition = BarViewModelDefinition())
    viewModel(definition = ProductCrudViewModelDefinition())
    viewModel(definition = RentalItemsViewModelCreator())
}
