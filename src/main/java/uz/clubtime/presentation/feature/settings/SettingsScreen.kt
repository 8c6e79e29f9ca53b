/*
 * Composes the settings tab as one LazyColumn over SettingsViewModel state. The visibility of each
 * sheet, dialog and sub-screen is kept in local remembered state, and they are drawn after the
 * list. Managers get a club card instead of the subscription card and lose the club-name row, the
 * branch, staff, card and payment-history rows, and account deletion. Language and theme come in
 * as parameters, and picks go out through callbacks. Account deletion calls the view model's
 * suspend deleteAccount in a composition scope and maps its error to the dialog text.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ClubRole
import uz.clubtime.core.util.PinKind
import uz.clubtime.core.util.UrlOpener
import uz.clubtime.domain.usecase.LogoutDecision
import uz.clubtime.domain.usecase.LogoutWarning
import uz.clubtime.presentation.components.AppDialog
import uz.clubtime.presentation.components.DialogAction
import uz.clubtime.presentation.components.DialogActionStyle
import uz.clubtime.presentation.components.PinSettingsScreen

/**
 * Settings tab: profile and linked accounts, subscription (or the manager's club card), branches,
 * staff, cards, sync, the settings rows with their sheets (language, theme, money format,
 * notifications, smart control, security), logout and account deletion.
 * Every callback has a default, so the desktop shell can place it with only a [modifier].
 */
@Composable
fun SettingsScreen(
    modifier: Modifier = Modifier,
    language: AppLanguage = koinInject<AppPreferences>().language,
    themeMode: ThemeMode = koinInject<AppPreferences>().theme,
    onLanguageChange: (AppLanguage) -> Unit = {},
    onThemeChange: (ThemeMode) -> Unit = {},
    showLogout: Boolean = true,
    onLogout: (Boolean) -> Unit = {},
    onOpenHelp: () -> Unit = {},
    onOpenContact: () -> Unit = {},
    onOpenDevices: () -> Unit = {},
    onOpenTuya: () -> Unit = {},
    onOpenSync: () -> Unit = {},
    onOpenSubscription: () -> Unit = {},
    onOpenPaymentHistory: () -> Unit = {},
    onOpenMyCards: () -> Unit = {},
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val vm: SettingsViewModel = koinViewModel()
    // The State holder is kept as well as its value because ManagerClubCardItem takes the holder,
    // while the rest of the screen reads the snapshot.
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    val state = stateHolder.value
    val manager = ClubRole.isManager
    val urlOpener = koinInject<UrlOpener>()
    val scope = rememberCoroutineScope()

    // These three MutableStates are handed to SettingsItems, which sets them. The blocks after the
    // list read them to show the sheets.
    val sheet = remember { mutableStateOf(SettingsSheet.NONE) }
    val showSmart = remember { mutableStateOf(false) }
    val showSecurity = remember { mutableStateOf(false) }
    val showStaff = remember { mutableStateOf(false) }
    val showBranches = remember { mutableStateOf(false) }
    // A sub-sheet picked in SmartSheet is stored here after that sheet closes, and the matching
    // printer or recipients sheet opens below.
    var smartSub by remember { mutableStateOf(SmartSub.NONE) }
    var pinKind by remember { mutableStateOf<PinKind?>(null) }
    var editProfile by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var deleteError by remember { mutableStateOf<DeleteError?>(null) }

    LazyColumn(
        modifier.fillMaxSize().background(c.bg),
        contentPadding = PaddingValues(horizontal = Dimens.screenHPadding, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(Dimens.gapM),
    ) {
        item { Text(s.navSettings, style = AppTheme.type.screenTitle, color = c.text) }
        item {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(Dimens.cardRadius)).background(c.surface)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
            ) {
                Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    ProfileAvatar(state.avatarPath, state.userName) { vm.onEvent(SettingsEvent.SetAvatar(it)) }
                    // The delete link shows only when an avatar path is set, and it sends
                    // ClearAvatar.
                    if (state.avatarPath.isNotBlank()) Text(s.delete, color = c.muted, style = AppTheme.type.caption,
                        modifier = Modifier.clickable { vm.onEvent(SettingsEvent.ClearAvatar) })
                }
                GroupDivider()
                ProfileInfoRowContent(s, state) { editProfile = true }
                if (!manager) {
                    GroupDivider()
                    // Tapping the club row opens the same profile dialog as the name row.
                    InfoRow(Icons.Filled.Store, s.clubName, state.clubName.ifBlank { "—" }) { editProfile = true }
                }
                val accounts = linkedAccounts(state.telegram, state.gmail, state.appleConnected)
                // The linked-accounts group and its divider appear only when at least one account
                // is found.
                if (accounts.isNotEmpty()) {
                    GroupDivider()
                    LinkedAccountsContent(accounts, state)
                }
            }
        }
        item { if (manager) ManagerClubCardItem(stateHolder) else SubscriptionCardItem(state.sub, onOpenSubscription) }
        if (!manager) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(Dimens.gapM)) {
                    BranchesNavItem(s, showBranches)
                    StaffNavItem(s, showStaff)
                    MyCardsNavItem(s, onOpenMyCards)
                    PaymentHistoryNavItem(s, onOpenPaymentHistory)
                }
            }
        }
        // The sync row is shown for every role.
        item { NavRow(Icons.Filled.Sync, s.syncTitle, "") { onOpenSync() } }
        item {
            SettingsItems(
                strings = s, currentLanguage = language, themeLabel = ::themeLabel, currentTheme = themeMode,
                manager = manager, onOpenHelp = onOpenHelp, onOpenContact = onOpenContact, onOpenDevices = onOpenDevices,
                uriHandler = urlOpener, sheetState = sheet, showSmartState = showSmart, showSecurityState = showSecurity,
            )
        }
        // The logout row is offered only when showLogout is set; account deletion also requires a
        // non-manager.
        if (showLogout) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(Dimens.gapM)) {
                    NavRow(Icons.AutoMirrored.Filled.Logout, s.logOut, "") { confirmLogout = true }
                    if (!manager) NavRow(Icons.Filled.DeleteForever, s.deleteAccount, "") { confirmDelete = true }
                }
            }
        }
    }

    // sheet holds one value, so at most one of these sheets shows. Each dismiss resets it to NONE.
    when (sheet.value) {
        SettingsSheet.NONE -> Unit
        SettingsSheet.LANGUAGE -> ChoiceSheet(s.language, AppLanguage.entries, language, { "${it.flag}  ${it.displayName}" },
            onPick = onLanguageChange, onDismiss = { sheet.value = SettingsSheet.NONE })
        SettingsSheet.THEME -> ChoiceSheet(s.theme, ThemeMode.entries, themeMode, ::themeLabel,
            onPick = onThemeChange, onDismiss = { sheet.value = SettingsSheet.NONE })
        SettingsSheet.MONEY -> MoneyFormatSheet(onDismiss = { sheet.value = SettingsSheet.NONE })
        SettingsSheet.REMINDER -> NotifySheet(onDismiss = { sheet.value = SettingsSheet.NONE })
    }
    // The Tuya choice closes the sheet before calling onOpenTuya. onPick swaps the sheet for a
    // sub-sheet.
    if (showSmart.value) {
        SmartSheet(
            onTuya = { showSmart.value = false; onOpenTuya() },
            onPick = { smartSub = it; showSmart.value = false },
            onDismiss = { showSmart.value = false },
        )
    }
    when (smartSub) {
        SmartSub.NONE -> Unit
        SmartSub.PRINTER -> PrinterSheet(onDismiss = { smartSub = SmartSub.NONE })
        SmartSub.TELEGRAM -> RecipientsSheet(onDismiss = { smartSub = SmartSub.NONE })
    }
    if (showSecurity.value) {
        // Picking a PIN kind closes the security sheet and opens PinSettingsScreen for that kind
        // until it is dismissed.
        SecuritySheet(onPick = { pinKind = it; showSecurity.value = false }, onDismiss = { showSecurity.value = false })
    }
    pinKind?.let { kind -> PinSettingsScreen(kind, onDismiss = { pinKind = null }) }
    if (showStaff.value) StaffSheet(onDismiss = { showStaff.value = false })
    if (showBranches.value) BranchesSheet(onDismiss = { showBranches.value = false })
    // Saving sends SetProfile with the name and club from the dialog.
    if (editProfile) ProfileDialog(state, onSave = { n, club -> vm.onEvent(SettingsEvent.SetProfile(n, club)) }, onDismiss = { editProfile = false })
    if (confirmLogout) LogoutDialog(onLogout = onLogout, onDismiss = { confirmLogout = false })
    // The dialog stays open after an action, so an error can replace its body. Both cancel and
    // dismiss clear the error, so reopening shows the normal text.
    if (confirmDelete) {
        AppDialog(
            title = s.deleteAccount,
            message = when (deleteError) {
                null -> s.deleteAccountBody
                DeleteError.OFFLINE -> s.errorNetwork
                DeleteError.FAILED -> s.errorGeneric
            },
            icon = Icons.Filled.DeleteForever,
            accent = c.over,
            dismissOnAction = false,
            onDismiss = { confirmDelete = false; deleteError = null },
            actions = listOf(
                DialogAction(s.cancel) { confirmDelete = false; deleteError = null },
                DialogAction(s.delete, style = DialogActionStyle.DANGER, loading = state.deleting) {
                    scope.launch {
                        // Success closes the dialog and calls onLogout(true). An error whose
                        // message is "no_internet" shows the network text, and any other error
                        // shows the generic one. Any other result changes nothing.
                        when (val r = vm.deleteAccount()) {
                            is AppResult.Success -> { confirmDelete = false; onLogout(true) }
                            is AppResult.Error -> deleteError = if (r.message == "no_internet") DeleteError.OFFLINE else DeleteError.FAILED
                            else -> Unit
                        }
                    }
                },
            ),
        )
    }
}

/**
 * The theme labels are symbols rather than localized text, and SYSTEM shows both symbols.
 */
private fun themeLabel(mode: ThemeMode): String = when (mode) {
    ThemeMode.DARK -> "☾"
    ThemeMode.LIGHT -> "☀"
    ThemeMode.SYSTEM -> "☾ / ☀"
}

/** Name and club name of the signed-in user. */
@Composable
private fun ProfileDialog(state: SettingsState, onSave: (String, String) -> Unit, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    // Both fields are seeded once when the dialog opens. Later state changes do not overwrite the
    // edits while it stays open.
    var name by remember { mutableStateOf(state.userName) }
    var club by remember { mutableStateOf(state.clubName) }
    // Save does nothing for a blank name and trims both fields. A manager never sees the club
    // field, yet its seeded value is still sent.
    AppDialog(
        title = s.fullName,
        message = "",
        onDismiss = onDismiss,
        actions = listOf(
            DialogAction(s.cancel, onClick = onDismiss),
            DialogAction(s.save, style = DialogActionStyle.PRIMARY) { if (name.isNotBlank()) onSave(name.trim(), club.trim()) },
        ),
    ) {
        OutlinedTextField(name, { name = it }, label = { Text(s.fullName) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        if (!ClubRole.isManager) {
            OutlinedTextField(club, { club = it }, label = { Text(s.clubName) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Logout gate over [LogoutViewModel]: an open shift blocks; unsynced changes block until they are
 * sent (a failed send lets the user force it); otherwise a confirmation with the warnings.
 */
@Composable
private fun LogoutDialog(onLogout: (Boolean) -> Unit, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val vm: LogoutViewModel = koinViewModel()
    val st by vm.state.collectAsStateWithLifecycle()
    // Read after st so the decision follows every state change.
    val decision = st.let { vm.decision }
    val cancel = DialogAction(s.cancel, onClick = onDismiss)
    // The logout action closes the dialog before calling onLogout. Force is true only from the
    // unsynced branch.
    val logout = { force: Boolean -> DialogAction(s.logOut, style = DialogActionStyle.DANGER) { onDismiss(); onLogout(force) } }
    when (decision) {
        LogoutDecision.BlockedShiftOpen -> AppDialog(
            title = s.logOut, message = s.shiftOpen, accent = c.approaching,
            icon = Icons.AutoMirrored.Filled.Logout, onDismiss = onDismiss, actions = listOf(DialogAction(s.ok, onClick = onDismiss)),
        )
        is LogoutDecision.BlockedUnsynced -> AppDialog(
            title = s.logOut,
            message = if (st.syncBlocked) s.subBlockedBody else s.pendingOpsWarning(decision.count.toInt()),
            accent = c.approaching, icon = Icons.Filled.Sync, dismissOnAction = false, onDismiss = onDismiss,
            actions = buildList {
                add(cancel)
                // dismissOnAction is false, so Sync now keeps the dialog open while it shows the
                // loading state.
                add(DialogAction(s.syncNowBtn, style = DialogActionStyle.PRIMARY, loading = st.syncing) { vm.onEvent(LogoutEvent.SyncNow) })
                // A forced logout is offered only when the decision allows it.
                if (decision.canForce) add(logout(true))
            },
        )
        is LogoutDecision.Allowed -> AppDialog(
            title = s.logOut,
            message = (listOf(s.logOutBody) + decision.warnings.map {
                when (it) {
                    LogoutWarning.OPEN_TABLES -> s.stillRunningHint
                    LogoutWarning.CART_NOT_EMPTY -> s.barSales
                }
            }).joinToString("\n"),
            icon = Icons.AutoMirrored.Filled.Logout, dismissOnAction = false, onDismiss = onDismiss,
            actions = listOf(cancel, logout(false)),
        )
    }
}
