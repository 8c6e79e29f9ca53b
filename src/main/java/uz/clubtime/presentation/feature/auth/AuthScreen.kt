package uz.clubtime.presentation.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.presentation.components.AppSwitch
import uz.clubtime.presentation.components.BrandLogo

/**
 * Sign-in flow over [AuthViewModel]: welcome with the providers (Telegram, Google, Apple where
 * offered) and the staff switch, the wait for the provider, joining a club by invite code, the
 * user's name and the welcome. [onSignedIn] runs once the flow reaches DONE.
 */
@Composable
fun AuthScreen(onSignedIn: () -> Unit, vm: AuthViewModel = koinViewModel()) {
    val st by vm.state.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) { if (st.step == AuthStep.SPLASH) vm.onEvent(AuthEvent.Begin) }
    LaunchedEffect(st.step) { if (st.step == AuthStep.DONE) onSignedIn() }
    // Coming back to the app while a native sheet is open counts for the Apple retry rule.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) vm.onEvent(AuthEvent.ReturnedToForeground) }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    val c = AppTheme.colors
    Box(Modifier.fillMaxSize().background(c.bg), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 420.dp).fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            BrandLogo(logoSize = 44, wordmarkSize = 24)
            when (st.step) {
                AuthStep.SPLASH, AuthStep.DONE -> CircularProgressIndicator(color = c.accent)
                AuthStep.WELCOME -> Welcome(st, vm::onEvent, googleShown = AuthConfig.GOOGLE_LOGIN_ENABLED && vm.nativeGoogle.isAvailable,
                    appleShown = AuthConfig.APPLE_LOGIN_ENABLED && vm.nativeApple.isAvailable)
                AuthStep.TELEGRAM_VERIFY -> Waiting(LocalStrings.current.waitingTelegram, st.polling) {
                    if (st.telegramDeepLink != null) ActionButton(LocalStrings.current.openTelegram, Icons.AutoMirrored.Filled.Send, c.telegram) { vm.onEvent(AuthEvent.ReopenTelegram) }
                    TextAction(LocalStrings.current.cancel) { vm.onEvent(AuthEvent.CancelNativeLogin) }
                }
                AuthStep.GOOGLE_VERIFY, AuthStep.APPLE_VERIFY -> Waiting(LocalStrings.current.waitingBrowser, true) {
                    TextAction(LocalStrings.current.cancel) { vm.onEvent(AuthEvent.CancelNativeLogin) }
                }
                AuthStep.JOIN -> Join(st, vm::onEvent)
                AuthStep.NAME -> NameStep(st.name) { vm.onEvent(AuthEvent.SubmitName(it)) }
                AuthStep.SUCCESS -> {
                    Icon(Icons.Filled.CheckCircle, null, Modifier.size(56.dp), tint = c.free)
                    Text(LocalStrings.current.welcomeTitle + " " + st.name, color = c.text, style = AppTheme.type.screenTitle, textAlign = TextAlign.Center)
                    ActionButton(LocalStrings.current.next, null, c.accent) { vm.onEvent(AuthEvent.Finish) }
                }
                AuthStep.ERROR -> {
                    Icon(Icons.Filled.ErrorOutline, null, Modifier.size(48.dp), tint = c.over)
                    Text(LocalStrings.current.signInFailed, color = c.text, style = AppTheme.type.cardTitle)
                    st.error?.let { Text(it, color = c.muted, style = AppTheme.type.caption, textAlign = TextAlign.Center) }
                    ActionButton(LocalStrings.current.retry, null, c.accent) { vm.onEvent(AuthEvent.Retry) }
                }
            }
        }
    }
}

@Composable
private fun Welcome(st: AuthState, send: (AuthEvent) -> Unit, googleShown: Boolean, appleShown: Boolean) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    Text(s.welcomeTitle, color = c.text, style = AppTheme.type.screenTitle)
    Text(s.welcomeConnectPrompt, color = c.text2, style = AppTheme.type.body, textAlign = TextAlign.Center)
    ActionButton("${s.signInWith} Telegram", Icons.AutoMirrored.Filled.Send, c.telegram) { send(AuthEvent.ChooseTelegram) }
    if (googleShown) ActionButton("${s.signInWith} Google", Icons.Filled.AlternateEmail, c.surface2) { send(AuthEvent.ChooseGmail) }
    if (appleShown) ActionButton("${s.signInWith} Apple", appleLogo(c.text), c.surface2) { send(AuthEvent.ChooseApple) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(s.staffMode, color = c.text2, style = AppTheme.type.body, modifier = Modifier.weight(1f))
        AppSwitch(st.staffMode, { send(AuthEvent.SetStaffMode(it)) })
    }
}

@Composable
private fun ColumnScope.Waiting(text: String, busy: Boolean, actions: @Composable () -> Unit) {
    if (busy) CircularProgressIndicator(color = AppTheme.colors.accent)
    Text(text, color = AppTheme.colors.text, style = AppTheme.type.cardTitle, textAlign = TextAlign.Center)
    actions()
}

@Composable
private fun Join(st: AuthState, send: (AuthEvent) -> Unit) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    Text(s.joinTitle, color = c.text, style = AppTheme.type.screenTitle)
    Text(s.joinHint, color = c.text2, style = AppTheme.type.body, textAlign = TextAlign.Center)
    OutlinedTextField(st.joinCode, { send(AuthEvent.SetJoinCode(it)) }, singleLine = true, textStyle = AppTheme.type.mono, modifier = Modifier.fillMaxWidth())
    st.joinError?.let { Text(s.joinError(it.name), color = c.over, style = AppTheme.type.caption) }
    if (st.joining) CircularProgressIndicator(color = c.accent)
    else ActionButton(s.join, null, if (st.joinCode.length == 8) c.accent else c.surface2) { send(AuthEvent.SubmitJoin) }
    TextAction(s.cancel) { send(AuthEvent.CancelJoin) }
}

@Composable
private fun NameStep(initial: String, onSubmit: (String) -> Unit) {
    val s = LocalStrings.current
    var name by remember { mutableStateOf(initial) }
    Text(s.yourName, color = AppTheme.colors.text, style = AppTheme.type.screenTitle)
    OutlinedTextField(name, { name = it }, label = { Text(s.fullName) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    ActionButton(s.save, null, AppTheme.colors.accent) { onSubmit(name) }
}

@Composable
private fun ActionButton(label: String, icon: ImageVector?, bg: Color, onClick: () -> Unit) {
    val c = AppTheme.colors
    val fg = if (bg == c.accent || bg == c.telegram) c.onButton else c.text
    Row(
        Modifier.fillMaxWidth().heightIn(min = 50.dp).clip(RoundedCornerShape(14.dp)).background(bg).clickable(onClick = onClick).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
    ) {
        icon?.let { Icon(it, null, Modifier.size(20.dp), tint = fg) }
        Text(label, color = fg, style = AppTheme.type.bodyStrong)
    }
}

@Composable
private fun TextAction(label: String, onClick: () -> Unit) {
    Text(label, color = AppTheme.colors.muted, style = AppTheme.type.bodyStrong,
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(10.dp))
}
