/*
 * Bottom sheets for the settings screen, built on AppBottomSheet from a few shared rows (a
 * selectable option row and a switch row). Most sheets get a view model through Koin, collect its
 * state with lifecycle awareness and send each tap or edit back as an event object through
 * onEvent, so what the controls show always comes from that state. Sheets that need data send a
 * load event once, on first composition, with LaunchedEffect(Unit). Text typed into the fields is
 * kept in remembered local state and cleared as soon as it is sent. The money-format sheet is the
 * one sheet without a view model: it calls AuthRepository directly from a scope tied to the
 * composition.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Power
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.print.QrKind
import uz.clubtime.core.print.ReceiptTemplate
import uz.clubtime.core.print.render
import uz.clubtime.core.print.sampleReceiptData
import uz.clubtime.core.print.toPrintBytes
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.MoneyFormat
import uz.clubtime.core.util.PinKind
import uz.clubtime.core.util.UrlOpener
import uz.clubtime.domain.model.NotifySettings
import uz.clubtime.domain.repository.AuthRepository
import uz.clubtime.domain.repository.MoneyDecimalsResult
import uz.clubtime.presentation.components.AppBottomSheet
import uz.clubtime.presentation.components.AppSwitch
import uz.clubtime.presentation.components.FullScreenOverlay
import uz.clubtime.presentation.components.MonoButton
import uz.clubtime.presentation.components.SegmentedToggle

/** One selectable row of a choice sheet. */
@Composable
private fun OptionRow(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = AppTheme.colors
    // Modifier order matters: clip comes before background so the fill is rounded, and clickable
    // comes before padding so the whole row, padding included, takes the tap. A selected row gets
    // the surface2 fill plus a check mark; other rows get the plain surface fill.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (selected) c.surface2 else c.surface)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = c.text, style = AppTheme.type.body, modifier = Modifier.weight(1f))
        // The check mark has no content description, so only the label's text tells the row apart.
        if (selected) Icon(Icons.Filled.Check, null, tint = c.accent)
    }
}

/** A row with a switch. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, verticalPadding: Dp = 6.dp, onChange: (Boolean) -> Unit) {
    // The label's weight(1f) takes all free width, which pushes the switch to the end of the row;
    // verticalPadding sets the row's spacing, 6.dp when not given.
    Row(Modifier.fillMaxWidth().padding(vertical = verticalPadding), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = AppTheme.colors.text, style = AppTheme.type.body, modifier = Modifier.weight(1f))
        AppSwitch(checked, onChange)
    }
}

/** Picks one of [options]; the sheet closes on a pick. */
@Composable
internal fun <T> ChoiceSheet(title: String, options: List<T>, current: T, label: (T) -> String, onPick: (T) -> Unit, onDismiss: () -> Unit) {
    AppBottomSheet(title, onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A row is marked selected by equality with current, so no row is marked if current is
            // not in options. A pick calls onPick first and onDismiss second, so the choice is
            // handed over before the sheet is asked to close.
            options.forEach { o -> OptionRow(label(o), o == current) { onPick(o); onDismiss() } }
        }
    }
}

/** Whole units ("1 250") or cents ("12.50"); the server refuses a change once sales exist. */
@Composable
internal fun MoneyFormatSheet(onDismiss: () -> Unit) {
    // The two options store 0 or 2 decimals, and the row that counts as selected is read from the
    // shared MoneyFormat.decimals, not from local state.
    val s = LocalStrings.current
    val auth = koinInject<AuthRepository>()
    // Coroutines launched from this scope are cancelled when the sheet leaves composition, so a
    // request still in flight when the sheet closes gets no result here.
    val scope = rememberCoroutineScope()
    // Holds the last result that was not OK; null means there is no message to show.
    var result by remember { mutableStateOf<MoneyDecimalsResult?>(null) }
    AppBottomSheet(s.moneyFormatTitle, onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(0 to "1 250", 2 to "12.50").forEach { (decimals, sample) ->
                OptionRow(sample, MoneyFormat.decimals == decimals) {
                    scope.launch {
                        val r = auth.setMoneyDecimals(decimals)
                        // On OK the sheet closes. Any other result is stored and shown below the
                        // options, and the sheet stays open so the user can try again.
                        if (r == MoneyDecimalsResult.OK) onDismiss() else result = r
                    }
                }
            }
            // LOCKED (the server refusing the change) shows the generic error, and every other
            // failed result shows the network error.
            result?.let { Text(if (it == MoneyDecimalsResult.LOCKED) s.errorGeneric else s.errorNetwork, color = AppTheme.colors.over) }
        }
    }
}

/** Event notifications over [NotifyViewModel]: this device's alerts and the owner's Telegram events. */
@Composable
internal fun NotifySheet(onDismiss: () -> Unit) {
    val s = LocalStrings.current
    val vm: NotifyViewModel = koinViewModel()
    // The switches below read their checked state from this collected settings value, so a switch
    // moves only once the view model's state reflects the event it was sent.
    val st by vm.state.collectAsStateWithLifecycle()
    val n: NotifySettings = st.settings
    AppBottomSheet(s.notificationsTitle, onDismiss) {
        Column {
            SwitchRow(s.notifLiveAlerts, n.device) { vm.onEvent(NotifyEvent.SetDevice(it)) }
            SwitchRow("Telegram", n.ownerTelegram) { vm.onEvent(NotifyEvent.SetOwnerTelegram(it)) }
            // The seven per-event switches are shown only while owner Telegram is on. Turning that
            // switch off hides them.
            if (n.ownerTelegram) {
                SwitchRow(s.actionStart, n.sessionOpen) { vm.onEvent(NotifyEvent.SetSessionOpen(it)) }
                SwitchRow(s.actionStop, n.sessionClose) { vm.onEvent(NotifyEvent.SetSessionClose(it)) }
                SwitchRow(s.shiftOpen, n.shiftOpen) { vm.onEvent(NotifyEvent.SetShiftOpen(it)) }
                SwitchRow(s.shiftReportTitle, n.shiftClose) { vm.onEvent(NotifyEvent.SetShiftClose(it)) }
                SwitchRow(s.importLabel, n.kirim) { vm.onEvent(NotifyEvent.SetKirim(it)) }
                SwitchRow(s.edit, n.edit) { vm.onEvent(NotifyEvent.SetEdit(it)) }
                SwitchRow(s.barSales, n.sale) { vm.onEvent(NotifyEvent.SetSale(it)) }
            }
        }
    }
}

/** Telegram recipients of the club's reports: add (then open the bot or share its link), rename, delete. */
@Composable
internal fun RecipientsSheet(onDismiss: () -> Unit) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val vm: NotifyViewModel = koinViewModel()
    val st by vm.state.collectAsStateWithLifecycle()
    val opener = koinInject<UrlOpener>()
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // Asks the view model for the recipient list once, when the sheet first enters composition.
    LaunchedEffect(Unit) { vm.onEvent(NotifyEvent.LoadRecipients) }
    // Restarts whenever recipientLink changes. Null returns at once; otherwise the link's action
    // decides between sharing the deep link and opening it, and ConsumeRecipientLink is then sent
    // to report that the link was handled.
    LaunchedEffect(st.recipientLink) {
        val link = st.recipientLink ?: return@LaunchedEffect
        if (link.action == RecipientAfterAdd.SHARE) opener.share(link.deepLink) else opener.open(link.deepLink)
        vm.onEvent(NotifyEvent.ConsumeRecipientLink)
    }
    // The title carries the used and maximum recipient counts from the settings, for example
    // "Telegram · 2/5".
    AppBottomSheet("Telegram · ${st.settings.recipientsUsed}/${st.settings.recipientsMax}", onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            st.recipients.forEach { r ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(r.name, color = c.text, style = AppTheme.type.bodyStrong)
                        // The subtitle prefers "@username", falls back to the phone, and is empty
                        // when neither is set. It is drawn in the free colour once the recipient
                        // is connected and muted otherwise.
                        Text(r.tgUsername?.let { "@$it" } ?: r.phone.orEmpty(), color = if (r.connected) c.free else c.muted, style = AppTheme.type.caption)
                    }
                    // The share icon appears only for recipients not yet connected, and it shares
                    // that recipient's own deep link.
                    if (!r.connected) Icon(Icons.Filled.Share, null, Modifier.size(36.dp).clickable { opener.share(r.deepLink) }.padding(8.dp), tint = c.accent)
                    // Deletes by recipient id at once, with no confirmation step.
                    Icon(Icons.Filled.Close, null, Modifier.size(36.dp).clickable { vm.onEvent(NotifyEvent.DeleteRecipient(r.id)) }.padding(8.dp), tint = c.muted)
                }
            }
            OutlinedTextField(name, { name = it }, label = { Text(s.nameLabel) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(phone, { phone = it }, label = { Text(s.debtPhone) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // The button shows its busy state while recipients are loading.
            MonoButton(Icons.AutoMirrored.Filled.Send, s.add, busy = st.recipientsLoading, modifier = Modifier.fillMaxWidth(), onClick = {
                if (name.isNotBlank()) {
                    // A blank name sends nothing. The name is trimmed but the phone is sent as
                    // typed, and OPEN_BOT makes the effect above open the returned link instead of
                    // sharing it. Both fields are cleared as soon as the event is sent, whatever
                    // the outcome.
                    vm.onEvent(NotifyEvent.AddRecipient(name.trim(), phone, RecipientAfterAdd.OPEN_BOT)); name = ""; phone = ""
                }
            })
        }
    }
}

/** Smart control: Tuya plugs, the receipt printer and Telegram reports. */
@Composable
internal fun SmartSheet(onTuya: () -> Unit, onPick: (SmartSub) -> Unit, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    AppBottomSheet(s.smartControlTitle, onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tuya leaves through its own callback, while printer and Telegram go through onPick
            // with a SmartSub value. The empty third argument leaves those rows without a value
            // text.
            NavRow(Icons.Filled.Power, "Tuya", "") { onTuya() }
            NavRow(Icons.Filled.Print, s.printerSelect, "") { onPick(SmartSub.PRINTER) }
            NavRow(Icons.AutoMirrored.Filled.Send, "Telegram", "") { onPick(SmartSub.TELEGRAM) }
        }
    }
}

/**
 * Receipt printer over [PrinterViewModel]: choose one (PrinterConnectScreen), set the paper and the
 * receipt template under a preview of the sample receipt, and print it as a test. The sheet steps aside
 * while the picker is open, so the picker is on top.
 */
@Composable
internal fun PrinterSheet(onDismiss: () -> Unit) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val vm: PrinterViewModel = koinViewModel()
    val st by vm.state.collectAsStateWithLifecycle()
    // Only one of the two is shown at a time: the sheet when this is false, the full-screen picker
    // when it is true.
    var choosing by remember { mutableStateOf(false) }
    val t = st.template
    // Every edit copies the current template with one field changed and sends the whole template.
    // The fields show st.template, so typed text appears only once the view model's state carries
    // it.
    val set = { n: ReceiptTemplate -> vm.onEvent(PrinterEvent.UpdateTemplate(n)) }
    if (!choosing) AppBottomSheet(s.printerSelect, onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The row's value text is the chosen printer's name, or empty when none is set.
            NavRow(Icons.Filled.Print, s.printerSelect, st.printerName.orEmpty()) { choosing = true }
            // The test print is offered only once a printer address is known.
            if (st.printerAddress != null) {
                // Renders the template with the sample data, exactly as the preview below does,
                // and converts it to bytes in the state's language. The button shows busy while
                // the outcome is PRINTING.
                MonoButton(Icons.Filled.Print, s.testPrint, busy = st.outcome == PrintOutcome.PRINTING, modifier = Modifier.fillMaxWidth(), onClick = {
                    vm.onEvent(PrinterEvent.PrintTest(toPrintBytes(t.render(sampleReceiptData(s), s), st.language)))
                })
            }
            if (st.outcome == PrintOutcome.FAILED) Text(s.printFailed, color = c.over, style = AppTheme.type.caption)
            ReceiptPreview(t.render(sampleReceiptData(s), s))
            // Paper width is limited to 58 or 80 mm and is labelled, for example, "80 mm".
            SegmentedToggle(listOf(58, 80), t.paperMm, { "$it mm" }) { set(t.copy(paperMm = it)) }
            OutlinedTextField(t.headerText, { set(t.copy(headerText = it)) }, label = { Text(s.clubName) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // Footer lines are joined with newlines for editing and split back on every change, so
            // "Thanks\nSee you" becomes ["Thanks", "See you"]. An empty field becomes a list with
            // one empty string, not an empty list.
            OutlinedTextField(t.footerLines.joinToString("\n"), { set(t.copy(footerLines = it.split('\n'))) }, label = { Text(s.rcpFooter) }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(t.contact, { set(t.copy(contact = it)) }, label = { Text(s.contactTitle) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // The options are every QrKind entry, labelled by enum name, with NONE shown as a
            // dash.
            SegmentedToggle(QrKind.entries, t.qrKind, { if (it == QrKind.NONE) "—" else it.name }) { set(t.copy(qrKind = it)) }
            // The QR handle and caption fields appear only while a QR kind other than NONE is
            // chosen.
            if (t.qrKind != QrKind.NONE) {
                OutlinedTextField(t.qrHandle, { set(t.copy(qrHandle = it)) }, label = { Text("QR") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(t.qrCaption, { set(t.copy(qrCaption = it)) }, label = { Text(s.rcpQrCaption) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            SwitchRow(s.rcpStation, t.showStation) { set(t.copy(showStation = it)) }
            SwitchRow(s.rcpStart, t.showStartTime) { set(t.copy(showStartTime = it)) }
            SwitchRow(s.rcpEnd, t.showEndTime) { set(t.copy(showEndTime = it)) }
            SwitchRow(s.rcpDuration, t.showDuration) { set(t.copy(showDuration = it)) }
            SwitchRow(s.rcpGameCost, t.showGameCost) { set(t.copy(showGameCost = it)) }
            SwitchRow(s.rcpBar, t.showBar) { set(t.copy(showBar = it)) }
            SwitchRow(s.rcpDiscount, t.showDiscount) { set(t.copy(showDiscount = it)) }
            SwitchRow(s.rcpPay, t.showPayMethod) { set(t.copy(showPayMethod = it)) }
            SwitchRow(s.rcpTotal, t.showTotal) { set(t.copy(showTotal = it)) }
        }
    }
    if (choosing) {
        // Dismissing the overlay, or the picker's own dismiss, only returns to the sheet. Picking
        // a device sends its name and address and then returns too.
        FullScreenOverlay(onDismiss = { choosing = false }) {
            PrinterConnectScreen(st.printerAddress, onSelected = { d ->
                vm.onEvent(PrinterEvent.SelectPrinter(d.name, d.address)); choosing = false
            }, onDismiss = { choosing = false })
        }
    }
}

/** The two PINs: stock and data. */
@Composable
internal fun SecuritySheet(onPick: (PinKind) -> Unit, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    AppBottomSheet(s.securityTitle, onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each row only hands its PinKind to the caller. PIN entry itself happens elsewhere.
            NavRow(Icons.Filled.Lock, s.stockPinRow, "") { onPick(PinKind.STOCK) }
            NavRow(Icons.Filled.Lock, s.appPinRow, "") { onPick(PinKind.APP) }
        }
    }
}

/** Staff of the club over [StaffViewModel]: members, open invite codes, a new code. */
@Composable
internal fun StaffSheet(onDismiss: () -> Unit) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val vm: StaffViewModel = koinViewModel()
    val st by vm.state.collectAsStateWithLifecycle()
    // Loads the members and invites once, when the sheet first enters composition.
    LaunchedEffect(Unit) { vm.onEvent(StaffEvent.Load) }
    AppBottomSheet(s.staffTitle, onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            st.members.forEach { m ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A blank name falls back to the first 8 characters of the id, or the whole id
                    // if it is shorter.
                    Text(m.name.ifBlank { m.id.take(8) }, color = c.text, style = AppTheme.type.body, modifier = Modifier.weight(1f))
                    Text(m.role, color = c.muted, style = AppTheme.type.caption)
                    // The remove icon is hidden only for the exact role string "owner". Any other
                    // role can be removed.
                    if (m.role != "owner") Icon(Icons.Filled.Close, null, Modifier.size(36.dp).clickable { vm.onEvent(StaffEvent.Remove(m.id)) }.padding(8.dp), tint = c.muted)
                }
            }
            if (st.invites.isNotEmpty()) Text(s.invites, color = c.muted, style = AppTheme.type.caption)
            st.invites.forEach { inv ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The code just created (fresh) is highlighted in the accent colour; it is
                    // matched by its code string.
                    Text(inv.code, color = if (inv.code == st.fresh?.code) c.accent else c.text, style = AppTheme.type.mono, modifier = Modifier.weight(1f))
                    Icon(Icons.Filled.Close, null, Modifier.size(36.dp).clickable { vm.onEvent(StaffEvent.Revoke(inv.code)) }.padding(8.dp), tint = c.muted)
                }
            }
            // Tapping the error text sends DismissError.
            if (st.error) Text(s.errorGeneric, color = c.over, style = AppTheme.type.caption, modifier = Modifier.clickable { vm.onEvent(StaffEvent.DismissError) })
            // Each tap asks for one more invite code, and the button shows busy while one is being
            // created.
            MonoButton(Icons.Filled.Check, s.newInvite, busy = st.creating, modifier = Modifier.fillMaxWidth(), onClick = { vm.onEvent(StaffEvent.Invite) })
        }
    }
}

/** Branches over [BranchesViewModel]: switch the active club, create one, link one by code. */
@Composable
internal fun BranchesSheet(onDismiss: () -> Unit) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val vm: BranchesViewModel = koinViewModel()
    val st by vm.state.collectAsStateWithLifecycle()
    var newName by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    LaunchedEffect(Unit) { vm.onEvent(BranchesEvent.Load) }
    AppBottomSheet(s.branchesTitle, onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            st.clubs.forEach { club ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Tapping a club sends Switch, and the current club is marked selected by
                        // id. The wrapping weighted Column leaves room for the remove icon beside
                        // the row.
                        OptionRow(club.name.ifBlank { club.id.take(8) }, club.id == st.currentId) { vm.onEvent(BranchesEvent.Switch(club)) }
                    }
                    // Only clubs other than the active one can be removed.
                    if (club.id != st.currentId) Icon(Icons.Filled.Close, null, Modifier.size(36.dp).clickable { vm.onEvent(BranchesEvent.Remove(club)) }.padding(8.dp), tint = c.muted)
                }
            }
            // Maps the view model's error codes to messages. For example, "code_not_found" and
            // "not_found" both give joinError("NOT_FOUND"), and any code not listed gives the
            // generic error.
            st.error?.let { e ->
                val text = when (e) {
                    "shift_open" -> s.shiftOpen
                    "code_not_found", "not_found" -> s.joinError("NOT_FOUND")
                    "offline" -> s.joinError("OFFLINE")
                    "pending_work" -> s.joinError("PENDING_WORK")
                    "rejected_ops" -> s.syncRejectedHint
                    else -> s.errorGeneric
                }
                // Tapping the message sends DismissError.
                Text(text, color = c.over, style = AppTheme.type.caption, modifier = Modifier.clickable { vm.onEvent(BranchesEvent.DismissError) })
            }
            OutlinedTextField(newName, { newName = it }, label = { Text(s.clubName) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // Busy while a club is being created or switched. The name is sent as typed,
            // untrimmed, and the field is cleared straight away.
            MonoButton(Icons.Filled.Check, s.add, busy = st.creating || st.switching, modifier = Modifier.fillMaxWidth(), onClick = {
                vm.onEvent(BranchesEvent.Create(newName)); newName = ""
            })
            OutlinedTextField(code, { code = it }, label = { Text(s.linkBranch) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A blank code sends nothing. A code that is not blank is trimmed before it is
                // sent, and the field is then cleared.
                MonoButton(Icons.Filled.Check, s.linkBranch, modifier = Modifier.weight(1f), onClick = {
                    if (code.isNotBlank()) { vm.onEvent(BranchesEvent.Link(code.trim())); code = "" }
                })
                // The label shows the fetched link code once one exists and the generic caption
                // before that. Each tap requests a code.
                MonoButton(Icons.Filled.Share, st.linkCode?.code ?: s.linkCode, modifier = Modifier.weight(1f), onClick = {
                    vm.onEvent(BranchesEvent.GetLinkCode)
                })
            }
        }
    }
}
