package uz.clubtime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.LifecycleResumeEffect
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.Uri
import coil3.compose.setSingletonImageLoaderFactory
import coil3.network.ktor3.KtorNetworkFetcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.compose.KoinContext
import org.koin.compose.koinInject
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
            reservationRepository, shiftManager, tokenStore, sessionStores,
        ) {
            {
                // Session cleanup runs in the background.
                scope.launch {
                    logoutCleanup(authRepository, shiftManager, tokenStore, subscription, lanDiscovery, lanRegistry, reservationRepository)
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

        // Follow the live token: a cleared token ends the session, a new one logs in.
        val liveToken = tokenStore.token.collectAsState()
        LaunchedEffect(liveToken.value) {
            val cfg = liveToken.value
            when {
                // The loggedIn check keeps a null token at startup, or a second null after
                // performLogout, from bumping authSession again. A non-null token always marks the
                // session as logged in, even if it already was.
                cfg == null && loggedIn.value -> {
                    authSession.value = authSession.value + 1
                    loggedIn.value = false
                }
                cfg != null -> loggedIn.value = true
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
            add(KtorNetworkFetcher.factory(), Uri::class)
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
