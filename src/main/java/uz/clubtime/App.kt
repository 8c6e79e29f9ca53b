package uz.clubtime

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.core.theme.TimeClubTheme
import uz.clubtime.presentation.feature.auth.AuthEvent
import uz.clubtime.presentation.feature.auth.AuthScreen
import uz.clubtime.presentation.feature.auth.AuthViewModel
import uz.clubtime.presentation.feature.update.UpdateGate
import uz.clubtime.presentation.navigation.AppNavigation
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import uz.clubtime.desktop.PanelViewModelOwner
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.Uri
import coil3.compose.setSingletonImageLoaderFactory
import coil3.network.ktor3.KtorNetworkFetcherFactory
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.compose.KoinContext
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.i18n.stringsFor
import uz.clubtime.core.network.TokenStore
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.push.PushRegistrar
import uz.clubtime.core.util.ClubSwitch
import uz.clubtime.core.util.DiagSandbox
import uz.clubtime.core.util.SessionStores
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.local.RejectedOpDataSource
import uz.clubtime.data.reservations.ReservationRepository
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.SyncManager
import uz.clubtime.data.tuya.lan.TuyaLanDiscovery
import uz.clubtime.data.tuya.lan.TuyaLanRegistry
import uz.clubtime.data.update.UpdateChecker
import uz.clubtime.domain.repository.AuthRepository
import uz.clubtime.presentation.feature.onboarding.OnboardingController
import uz.clubtime.presentation.feature.shift.ShiftManager

// Offline mode — emulate having no network (DO NOT ship true).
private const val OFFLINE_MODE = false

@Composable
fun App(shell: (@Composable (ShellArgs) -> Unit)? = null) {
    // Wire Coil with the Ktor network fetcher.
    setSingletonImageLoaderFactory { context -> newImageLoader(context) }
    KoinContext {
        val prefs: AppPreferences = koinInject()
        val tokenStore: TokenStore = koinInject()
        val authRepository: AuthRepository = koinInject()
        val syncManager: SyncManager = koinInject()
        val reservationRepository: ReservationRepository = koinInject()
        val shiftManager: ShiftManager = koinInject()
        val scope = rememberCoroutineScope()

        // Diagnostic sandbox flag; the guards below skip startup work when it is on.
        val sandbox = DiagSandbox.enabled

        // With the sandbox on, sync and the entry plan check are skipped. The launch update check
        // still runs either way.
        LaunchedEffect(Unit) { if (!sandbox) syncManager.start(scope, reservationRepository) }
        val subscriptionManager: SubscriptionManager = koinInject()
        LaunchedEffect(Unit) { if (!sandbox) subscriptionManager.checkOnEntry() }
        // Kick the self-update check on launch.
        val updateChecker: uz.clubtime.data.update.UpdateChecker = koinInject()
        LaunchedEffect(Unit) {
            updateChecker.check()
        }

        // Re-check the plan and updates on every foreground (resume).
        LifecycleResumeEffect(Unit) {
            // Each resume reruns the plan check ignoring the sandbox flag. The update check passes
            // recordCooldown = false so that foreground checks do not record a cooldown, unlike
            // the launch check.
            scope.launch { subscriptionManager.checkOnEntry() }
            scope.launch { updateChecker.check(recordCooldown = false) }
            onPauseOrDispose { }
        }

        val language = remember { androidx.compose.runtime.mutableStateOf(prefs.language) }
        val themeMode = remember { androidx.compose.runtime.mutableStateOf(prefs.theme) }
        // Restore the profile, language and theme of an existing session on startup (best effort).
        LaunchedEffect(Unit) {
            if (OFFLINE_MODE) return@LaunchedEffect
            // The profile, language and theme are restored only on success; a failure leaves the
            // stored prefs as they are. The language and theme state are written only on a change,
            // which avoids recomposing with the same value.
            authRepository.getMe().onSuccess {
                prefs.username = it.username
                it.clubName?.let { n -> prefs.clubName = n }
                it.language?.let { l ->
                    if (l != prefs.language) {
                        prefs.language = l
                        language.value = l
                    }
                }
                it.theme?.let { t ->
                    if (t != prefs.theme) {
                        prefs.theme = t
                        themeMode.value = t
                    }
                }
            }
        }

        // Restore the modules whenever the control role changes.
        val controlManager: ControlManager = koinInject()
        val controlState by controlManager.state.collectAsState()
        val isController = controlState.isController
        // The effect is keyed on isController, so restoreModules runs once at start and again only
        // when the role flips.
        LaunchedEffect(isController) { authRepository.restoreModules(isController) }

        // Logged in when a token is already stored.
        val loggedIn = remember { androidx.compose.runtime.mutableStateOf(tokenStore.current() != null) }
        val onboarding: OnboardingController = koinInject()
        // Settle onboarding once with the initial login state.
        remember {
            onboarding.settle(loggedIn.value)
            0
        }

        // Bumped on each session change so session-keyed screens are re-created.
        val authSession = remember { androidx.compose.runtime.mutableStateOf(0) }

        // Non-null while a logout's deferred cleanup is pending.
        val pendingOnLogout = remember { androidx.compose.runtime.mutableStateOf<Int?>(null) }

        // Double-tap guard for logout.
        val logoutBusy = remember { androidx.compose.runtime.mutableStateOf(false) }
        val logoutJob = remember { androidx.compose.runtime.mutableStateOf<Job?>(null) }
        val outboxDs: OutboxDataSource = koinInject()
        val rejectedDs: RejectedOpDataSource = koinInject()
        val subscription: SubscriptionManager = koinInject()
        val lanRegistry: TuyaLanRegistry = koinInject()
        val lanDiscovery: TuyaLanDiscovery = koinInject()
        val sessionStores: SessionStores = koinInject()

        // The remember keys keep a stable lambda for as long as these dependencies are unchanged.
        // The state holders it writes are themselves remembered and never replaced.
        val performLogout: () -> Unit = remember(
            scope, authRepository, subscription, lanDiscovery, lanRegistry,
            reservationRepository, shiftManager, tokenStore, sessionStores, syncManager,
        ) {
            {
                // Session cleanup runs in the background.
                scope.launch {
                    performLogoutCleanup(authRepository, shiftManager, tokenStore, subscription, lanDiscovery, lanRegistry, reservationRepository)
                    // The next account starts without this club's rows and queue, as after a club switch.
                    runCatching { syncManager.wipe() }
                }
                // Cleared synchronously, in the same click as the launch rather than after cleanup
                // finishes, so the double-tap guard and the pending indicator drop at once while
                // cleanup still runs in the background.
                pendingOnLogout.value = null
                logoutBusy.value = false
                runCatching { sessionStores.clearAll() }
                // The bump must come before loggedIn turns false so that session-keyed screens are
                // rebuilt for the new session instead of reusing state from the old one.
                authSession.value = authSession.value + 1
                loggedIn.value = false
            }
        }

        // Follow the live token: a cleared token ends the session. A new one logs in only when the
        // sign-in screen's flow reaches DONE, so its JOIN and NAME steps show first.
        val liveToken = tokenStore.token.collectAsState()
        LaunchedEffect(liveToken.value) {
            val cfg = liveToken.value
            when {
                // The loggedIn check keeps a null token at startup, or a second null after
                // performLogout, from bumping authSession again.
                cfg == null && loggedIn.value -> {
                    authSession.value = authSession.value + 1
                    loggedIn.value = false
                }
            }
        }

        val pushRegistrar: PushRegistrar = koinInject()
        // Request notification permission once logged in.
        LaunchedEffect(loggedIn.value) { if (!sandbox && loggedIn.value) pushRegistrar.requestPermissionOnce() }

        // On a club switch, tear down the club-bound stores and start a fresh session.
        val clubSwitch: ClubSwitch = koinInject()
        LaunchedEffect(Unit) {
            if (sandbox) return@LaunchedEffect
            // Blank payloads are ignored, so only a non-blank payload triggers the teardown.
            // Connectivity stores are stopped before sessionStores is wiped so that nothing writes
            // into stores that are being cleared.
            clubSwitch.pending.collect { payload ->
                if (payload.isBlank()) return@collect
                // Tear down the connectivity stores before the wipe.
                syncManager.stop()
                subscription.shutdown()
                lanDiscovery.stop()
                lanRegistry.clear()
                reservationRepository.close()
                // runCatching keeps a failing clearAll from cancelling this collector, which would
                // stop later club switches from being handled. The same guard in performLogout
                // keeps a failure from skipping the logout state changes.
                runCatching { sessionStores.clearAll() }
                authSession.value = authSession.value + 1
                // The automatic sync (outbox push, connectivity catch-up, periodic pull) runs again for the new club.
                syncManager.start(scope)
            }
        }

        CompositionLocalProvider(LocalStrings provides stringsFor(language.value)) {
            AppContent(
                themeMode = themeMode,
                prefs = prefs,
                scope = scope,
                authRepository = authRepository,
                performLogout = performLogout,
                syncManager = syncManager,
                outboxDs = outboxDs,
                rejectedDs = rejectedDs,
                loggedIn = loggedIn,
                authSession = authSession,
                language = language,
                logoutJob = logoutJob,
                logoutBusy = logoutBusy,
                pendingOnLogout = pendingOnLogout,
                sessionStores = sessionStores,
                shell = shell,
            )
        }
    }
}

/**
 * Only the Ktor fetcher is registered, and only for coil3 Uri inputs.
 */
private fun newImageLoader(context: PlatformContext): ImageLoader =
    ImageLoader.Builder(context)
        .components {
            add(KtorNetworkFetcherFactory(), Uri::class)
        }
        .build()

/**
 * Double-tap guard for logout: a new logout may start only when none is busy or pending.
 */
internal fun canStartLogout(busy: Boolean, pending: Int?): Boolean =
    !busy && pending == null

/**
 * True while still logged in with a logout pending.
 */
internal fun showLogoutPending(loggedIn: Boolean, pending: Int?): Boolean =
    loggedIn && pending != null

/**
 * The themed content under [App]: the sign-in screen until a session exists, then the shell
 * (desktop) or the compact navigation ([shell] null) inside the onboarding host. Language, theme
 * and logout reach the shell through [ShellArgs].
 */
@Composable
internal fun AppContent(
    themeMode: MutableState<ThemeMode>,
    prefs: AppPreferences,
    scope: CoroutineScope,
    authRepository: AuthRepository,
    performLogout: () -> Unit,
    syncManager: SyncManager,
    outboxDs: OutboxDataSource,
    rejectedDs: RejectedOpDataSource,
    loggedIn: MutableState<Boolean>,
    authSession: MutableState<Int>,
    language: MutableState<AppLanguage>,
    logoutJob: MutableState<Job?>,
    logoutBusy: MutableState<Boolean>,
    pendingOnLogout: MutableState<Int?>,
    sessionStores: SessionStores,
    shell: (@Composable (ShellArgs) -> Unit)?,
) {
    val changeLanguage: (AppLanguage) -> Unit = { lang ->
        prefs.language = lang
        language.value = lang
        scope.launch { pushLanguage(authRepository, lang, prefs) }
    }
    val changeTheme: (ThemeMode) -> Unit = { mode ->
        prefs.theme = mode
        themeMode.value = mode
        scope.launch { pushThemePrefs(authRepository, prefs, mode) }
    }
    // purge (account deleted, or the user chose to drop unsent work) discards the queue and the
    // club's rows; otherwise the queue is flushed once before the session ends, and work still
    // unsent then keeps the session.
    val doLogout: (Boolean) -> Unit = { purge ->
        if (canStartLogout(logoutBusy.value, pendingOnLogout.value)) {
            logoutBusy.value = true
            logoutJob.value = scope.launch {
                if (purge) {
                    runCatching { syncManager.wipe() }
                    runCatching { rejectedDs.clear() }
                } else {
                    pendingOnLogout.value = runCatching { outboxDs.count().toInt() }.getOrDefault(0)
                    runCatching { syncManager.syncNow() }
                    if (runCatching { outboxDs.count().toInt() }.getOrDefault(0) > 0) {
                        pendingOnLogout.value = null
                        logoutBusy.value = false
                        return@launch
                    }
                }
                performLogout()
            }
        }
    }

    val subscription: SubscriptionManager = koinInject()
    val pushRegistrar: PushRegistrar = koinInject()
    // Each sign-in bootstraps the cache and binds the device's push token (a club switch reruns it
    // in observeClubSwitch).
    LaunchedEffect(loggedIn.value) {
        if (loggedIn.value && !DiagSandbox.enabled) registerPush(pushRegistrar, syncManager, subscription)
    }
    // After a club switch's teardown (App), the data and push bootstrap is rerun for the new club.
    val clubSwitch: ClubSwitch = koinInject()
    val lanDiscovery: TuyaLanDiscovery = koinInject()
    val lanRegistry: TuyaLanRegistry = koinInject()
    val reservations: ReservationRepository = koinInject()
    val shiftManager: ShiftManager = koinInject()
    LaunchedEffect(Unit) {
        observeClubSwitch(
            clubSwitch, DiagSandbox.enabled, scope, subscription, lanDiscovery, lanRegistry, reservations,
            shiftManager, sessionStores, authSession, pushRegistrar, syncManager,
        )
    }

    TimeClubTheme(themeMode.value) {
        val onboarding: OnboardingController = koinInject()
        // A new sign-in view model each time the session ends (not on the club switch a join makes),
        // so the sign-in starts afresh at Welcome after a logout.
        val authKey = remember(loggedIn.value) { "auth-${System.nanoTime()}" }
        // Session-keyed: a new session builds every screen afresh.
        key(authSession.value) {
            if (!loggedIn.value) {
                val authVm: AuthViewModel = koinViewModel(key = authKey)
                AuthScreen(vm = authVm, onSignedIn = {
                    onboarding.onSignedIn()
                    // The shell opens only with a stored session.
                    if (prefs.token != null) loggedIn.value = true else authVm.onEvent(AuthEvent.Begin)
                })
            } else {
                // The session's screens get their own view models, dropped when the session ends.
                val sessionOwner = remember { PanelViewModelOwner() }
                DisposableEffect(sessionOwner) { onDispose { sessionOwner.dispose() } }
                CompositionLocalProvider(LocalViewModelStoreOwner provides sessionOwner) {
                    OnboardingSection(
                        shell = shell ?: { args ->
                            AppNavigation(args.language, args.themeMode, args.onLanguageChange, args.onThemeChange, args.showLogout, args.onLogout)
                        },
                        changeLanguage = changeLanguage,
                        changeTheme = changeTheme,
                        doLogout = doLogout,
                        language = language,
                        themeMode = themeMode,
                    )
                }
            }
        }
        UpdateGate()
        // While a logout flushes the queue, the window is covered so no new work starts.
        if (showLogoutPending(loggedIn.value, pendingOnLogout.value)) {
            Box(Modifier.fillMaxSize().background(AppTheme.colors.bg.copy(alpha = 0.7f)), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AppTheme.colors.accent)
            }
        }
    }
}
