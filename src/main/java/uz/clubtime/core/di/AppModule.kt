package uz.clubtime.core.di

import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.dsl.module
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
    single { TokenStore(get()) }
    single<HttpClient> { createHttpClient(get(), get(), get()) }
    single { TimeClubApi(get()) }
    // App-wide scope for work that outlives a screen (sync, shift, Tuya).
    single<CoroutineScope> { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    single { ClubSwitch() }
    single { SessionStores() }
    single { DeepLinkBus() }
}
