/*
 * Draws the stations screen's reservation-conflict dialog and the one bottom sheet named by the
 * state's activeSheet, choosing the sheet by its SheetKind. Sheets read StationsState and the
 * current Station and keep only draft values in remembered state. Every button turns a choice into
 * a StationsEvent passed to onEvent. Sheets with a form (start, bar, reminder, checkout) have
 * their own composables, and the others are plain button lists. saveReminder turns a reminder
 * choice into a cap or plan event. The square step button and quantity control at the end make up
 * the bar sheet's plus and minus stepper.
 */
package uz.clubtime.presentation.feature.stations

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatMoney
import uz.clubtime.core.util.rememberNow
import uz.clubtime.core.util.parseMoney
import uz.clubtime.domain.model.Cap
import uz.clubtime.domain.model.CapType
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.usecase.ComputeBillUseCase
import uz.clubtime.presentation.components.AppBottomSheet
import uz.clubtime.presentation.components.AppDialog
import uz.clubtime.presentation.components.DialogAction
import uz.clubtime.presentation.components.DialogActionStyle
import uz.clubtime.presentation.components.FilterChip
import uz.clubtime.presentation.feature.debts.DebtCaptureCard
import uz.clubtime.presentation.feature.debts.DebtDraft
import kotlin.time.Duration.Companion.minutes

/**
 * Hosts the sheet named by [StationsState.activeSheet] and the reservation-conflict warning.
 * Every sheet only sends [StationsEvent]s; the view model closes the sheet once a write succeeds.
 */
@Composable
fun StationActionSheets(s: StationsState, onEvent: (StationsEvent) -> Unit) {
    val strings = LocalStrings.current
    // The warning is drawn before the sheet is looked up, so it shows even with no sheet open and
    // can sit on top of an open sheet.
    s.reservationWarning?.let { w ->
        AppDialog(
            title = w.reservation.customerName,
            message = strings.reservationsTitle,
            actions = listOf(
                DialogAction(strings.actionStart, style = DialogActionStyle.PRIMARY) { onEvent(StationsEvent.ReservationStartFrom) },
                DialogAction(strings.start) { onEvent(StationsEvent.ReservationStartAnyway) },
                DialogAction(strings.cancel) { onEvent(StationsEvent.DismissReservationWarning) },
            ),
            onDismiss = { onEvent(StationsEvent.DismissReservationWarning) },
        )
    }
    // With no active sheet, or a sheet whose station is no longer in the state, nothing more is
    // drawn.
    val sheet = s.activeSheet ?: return
    val station = s.station(sheet.stationId) ?: return
    // All sheets close through DismissSheet, so whether a sheet is open is decided only by the
    // view model.
    val dismiss = { onEvent(StationsEvent.DismissSheet) }
    val id = station.id
    when (sheet.kind) {
        SheetKind.START -> StartSheet(s, station, onEvent, dismiss)
        SheetKind.BAR -> BarSheet(s, station, onEvent, dismiss)
        SheetKind.REMINDER -> ReminderSheet(s, station, onEvent, dismiss)
        SheetKind.CHECKOUT -> CheckoutSheet(s, station, onEvent, dismiss)
        SheetKind.SESSION_CONTROLS -> AppBottomSheet(station.name, dismiss) {
            // A session with pausedAt set counts as paused. The first button is labelled with the
            // state it switches to. A paused session shows the running label and sends RESUME at
            // once. A running one shows the paused label and opens the pause sheet instead of
            // pausing directly.
            val paused = station.session?.pausedAt != null
            SheetButtons(
                (if (paused) strings.stateRunning else strings.statePaused) to {
                    onEvent(if (paused) StationsEvent.Action(id, uz.clubtime.presentation.components.CardAction.RESUME)
                        else StationsEvent.ShowPause(id))
                },
                strings.timeLimit to { onEvent(StationsEvent.ShowExtend(id)) },
                strings.reservationVip to { onEvent(StationsEvent.ShowPlan(id)) },
                strings.rcpDiscount to { onEvent(StationsEvent.ShowDiscount(id)) },
                strings.rentalTitle to { onEvent(StationsEvent.ShowRent(id)) },
                strings.transferSegments to { onEvent(StationsEvent.ShowTransfer(id)) },
                strings.lapTitle to { onEvent(StationsEvent.AddLap(id)) },
                strings.voidedLabel to { onEvent(StationsEvent.VoidSession(id)) },
            )
            // The power entry is added only for stations bound to a device.
            if (station.tuyaDeviceId != null) SheetButtons(strings.tuyaStateOn to { onEvent(StationsEvent.ShowPower(id)) })
        }
        SheetKind.DISCOUNT -> AppBottomSheet(strings.rcpDiscount, dismiss) {
            // The draft lives only while this sheet is composed, so reopening the sheet starts
            // from empty text.
            var text by remember { mutableStateOf("") }
            MoneyField(text) { text = it }
            // Text that does not parse is sent as a discount of 0.
            SheetButtons(strings.save to { onEvent(StationsEvent.ApplyDiscount(id, parseMoney(text) ?: 0L)) })
        }
        SheetKind.PLAN -> AppBottomSheet(strings.hourlyRate, dismiss) {
            SheetButtons(
                strings.hourlyRate to { onEvent(StationsEvent.ChangePlan(id, PlanType.HOURLY)) },
                strings.reservationVip to { onEvent(StationsEvent.ChangePlan(id, PlanType.VIP)) },
            )
        }
        // On is sent as SetPower(true), while off goes through the separate PowerOff event rather
        // than SetPower(false).
        SheetKind.POWER -> AppBottomSheet(station.name, dismiss) {
            SheetButtons(
                strings.tuyaStateOn to { onEvent(StationsEvent.SetPower(id, true)) },
                strings.tuyaStateOff to { onEvent(StationsEvent.PowerOff(id)) },
            )
        }
        SheetKind.PAUSE -> AppBottomSheet(strings.statePaused, dismiss) {
            SheetButtons(strings.confirm to { onEvent(StationsEvent.Pause(id)) })
        }
        SheetKind.EXTEND -> AppBottomSheet(strings.timeLimit, dismiss) {
            // A time cap offers +15, +30 or +60 minutes and a money cap offers fixed amounts. A
            // session with no cap, or any other cap type, gets the reminder form instead, so that
            // a limit can be set first.
            when (station.session?.cap?.type) {
                CapType.TIME -> SheetButtons(
                    *listOf(15, 30, 60).map { m -> "+$m ${strings.minutesShort}" to { onEvent(StationsEvent.ExtendCap(id, addMinutes = m)) } }.toTypedArray(),
                )
                CapType.MONEY -> SheetButtons(
                    *listOf(10_000L, 20_000L, 50_000L).map { a -> "+${formatMoney(a)}" to { onEvent(StationsEvent.ExtendCap(id, addAmount = a)) } }.toTypedArray(),
                )
                else -> ReminderBody(s, station, onEvent)
            }
        }
        SheetKind.RENT -> AppBottomSheet(strings.rentalTitle, dismiss) {
            // Each rental still open gets a stop button first. Then each catalogue item gets a
            // button that adds one unit of it.
            station.session?.rentals.orEmpty().filter { it.isOpen }.forEach { line ->
                SheetButtons("${line.name} · ${strings.actionStop}" to { onEvent(StationsEvent.EndRental(id, line.id)) })
            }
            SheetButtons(*s.rentalItems.map { item -> item.name to { onEvent(StationsEvent.AddRental(id, item.id, 1)) } }.toTypedArray())
        }
        SheetKind.TRANSFER -> AppBottomSheet(strings.transferSegments, dismiss) {
            // The targets are every other station in the FREE state; if there are none, no buttons
            // are drawn.
            val free = s.stations.filter { it.id != id && it.state == SessionState.FREE }
            SheetButtons(*free.map { to -> to.name to { onEvent(StationsEvent.TransferTo(id, to.id)) } }.toTypedArray())
        }
    }
}

/**
 * Picks the plan and an optional limit. Pressing start builds the cap from the current choices and
 * sends StartSession, always with force = true.
 */
@Composable
private fun StartSheet(s: StationsState, station: Station, onEvent: (StationsEvent) -> Unit, dismiss: () -> Unit) {
    val strings = LocalStrings.current
    var plan by remember { mutableStateOf(PlanType.HOURLY) }
    // The reminder sheet's time or money limit, set with the start; none until a chip is picked.
    var limit by remember { mutableStateOf<WindowMode?>(null) }
    // Starts at 60, one of the four minute chips offered below.
    var minutes by remember { mutableStateOf(60) }
    var money by remember { mutableStateOf("") }
    AppBottomSheet(station.name, dismiss, footer = {
        SheetButtons(strings.actionStart to {
            // A time limit is the device-zone time of day reached after the chosen minutes, with
            // no date. For example, starting at 22:30 with 90 minutes gives 00:00. A money limit
            // that does not parse or is not above zero gives no cap, and the session still starts,
            // just without a limit.
            val cap = when (limit) {
                WindowMode.TIME -> Cap(CapType.TIME, untilClock = (Clock.System.now() + minutes.minutes)
                    .toLocalDateTime(TimeZone.currentSystemDefault()).time, leadMinutes = s.reminderLead)
                WindowMode.MONEY -> parseMoney(money)?.takeIf { it > 0 }?.let { Cap(CapType.MONEY, amount = it, leadMinutes = s.reminderLead) }
                else -> null
            }
            onEvent(StationsEvent.StartSession(station.id, plan, cap, force = true))
        })
    }) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(strings.hourlyRate, plan == PlanType.HOURLY, { plan = PlanType.HOURLY })
            // The VIP plan is offered only when the station has a VIP rate.
            if (station.rateVip != null) FilterChip(strings.reservationVip, plan == PlanType.VIP, { plan = PlanType.VIP })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping the selected chip again clears it: takeIf gives null when limit already
            // equals that mode.
            FilterChip(strings.timeLimit, limit == WindowMode.TIME, { limit = WindowMode.TIME.takeIf { limit != it } })
            FilterChip(strings.moneyLimit, limit == WindowMode.MONEY, { limit = WindowMode.MONEY.takeIf { limit != it } })
        }
        when (limit) {
            WindowMode.TIME -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(30, 60, 90, 120).forEach { m -> FilterChip("$m ${strings.minutesShort}", minutes == m, { minutes = m }) }
            }
            WindowMode.MONEY -> MoneyField(money) { money = it }
            else -> Unit
        }
    }
}

@Composable
private fun BarSheet(s: StationsState, station: Station, onEvent: (StationsEvent) -> Unit, dismiss: () -> Unit) {
    val strings = LocalStrings.current
    val colors = AppTheme.colors
    // Maps a product id to the chosen quantity and survives recomposition while the sheet stays
    // composed.
    val cart = remember { mutableStateMapOf<String, Int>() }
    val items = s.products
    AppBottomSheet(strings.actionBar, dismiss, footer = {
        SheetButtons(strings.save to {
            // Saving sends one AddBar per cart entry, priced at the product's current sellPrice.
            // Entries whose product is no longer in s.products are skipped, and the cart is
            // emptied afterwards.
            cart.forEach { (productId, qty) ->
                val p = items.firstOrNull { it.id == productId } ?: return@forEach
                onEvent(StationsEvent.AddBar(station.id, productId, qty, p.sellPrice))
            }
            cart.clear()
        })
    }) {
        LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Rows are keyed by product id so each keeps its identity when the list changes.
            // BarSheetItem yields a row function that is called with this item scope and the
            // index.
            items(items.size, key = { items[it].id }) { i -> BarSheetItem(items, cart, colors, s, strings)(this, i) }
        }
    }
}

@Composable
private fun ReminderSheet(s: StationsState, station: Station, onEvent: (StationsEvent) -> Unit, dismiss: () -> Unit) {
    // Only the title differs from the extend sheet's fallback, which shows the same body.
    AppBottomSheet(LocalStrings.current.timeLimit, dismiss) { ReminderBody(s, station, onEvent) }
}

/** Time, money or VIP window; saving sets the cap (or the plan) through [saveReminder]. */
@Composable
private fun ReminderBody(s: StationsState, station: Station, onEvent: (StationsEvent) -> Unit) {
    val strings = LocalStrings.current
    // Kept as the state object rather than a delegated value, because the save action receives the
    // object itself and reads its value.
    val mode = remember { mutableStateOf(WindowMode.TIME) }
    // Starts at 60; the chips set one of 30, 60, 90 or 120.
    var minutes by remember { mutableStateOf<Int?>(60) }
    var money by remember { mutableStateOf("") }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(strings.timeLimit, mode.value == WindowMode.TIME, { mode.value = WindowMode.TIME })
        FilterChip(strings.moneyLimit, mode.value == WindowMode.MONEY, { mode.value = WindowMode.MONEY })
        FilterChip(strings.reservationVip, mode.value == WindowMode.VIP, { mode.value = WindowMode.VIP })
    }
    when (mode.value) {
        WindowMode.TIME -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(30, 60, 90, 120).forEach { m -> FilterChip("$m ${strings.minutesShort}", minutes == m, { minutes = m }) }
        }
        WindowMode.MONEY -> MoneyField(money) { money = it }
        WindowMode.VIP -> Unit
    }
    // The action is rebuilt on each recomposition, so it holds the mode object, the latest chosen
    // minutes, the money text parsed at that point and the station's reminder lead.
    SheetButtons(strings.save to SaveReminderAction(parseMoney(money), minutes, mode, onEvent, station, s.reminderLead))
}

/**
 * Saves the reminder window: a time cap [pMin] minutes after the session start, a money cap of
 * [money], or the VIP plan; then closes the sheet.
 */
internal fun saveReminder(
    money: Long?,
    pMin: Int?,
    mode: MutableState<WindowMode>,
    onEvent: (StationsEvent) -> Unit,
    station: Station,
    lead: Int,
) {
    // Sends one event for the selected mode and returns without sending anything when the needed
    // value is missing.
    when (mode.value) {
        WindowMode.TIME -> {
            // With no minutes chosen, nothing is sent.
            val minutes = pMin ?: return
            // The cap counts from the session start, or from now when there is no session. For
            // example, a start at 20:15 plus 60 minutes gives 21:15 in the device's time zone.
            val start = station.session?.startedAt ?: Clock.System.now()
            val until = (start + minutes.minutes).toLocalDateTime(TimeZone.currentSystemDefault()).time
            onEvent(StationsEvent.SetTimeCap(station.id, until, lead))
        }
        // A money amount that is null, zero or negative returns without an event.
        WindowMode.MONEY -> onEvent(StationsEvent.SetMoneyCap(station.id, money?.takeIf { it > 0 } ?: return, lead))
        // VIP changes only the plan and sets no cap.
        WindowMode.VIP -> onEvent(StationsEvent.ChangePlan(station.id, PlanType.VIP))
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CheckoutSheet(s: StationsState, station: Station, onEvent: (StationsEvent) -> Unit, dismiss: () -> Unit) {
    val strings = LocalStrings.current
    // Without a session the sheet is not drawn at all.
    val session = station.session ?: return
    // The bill as of now, on the clock the checkout is billed with, so the shown total is the one recorded.
    val now by rememberNow()
    // The total is recomputed each time rememberNow ticks.
    val total = ComputeBillUseCase()(station, session, now).total
    // Cash is preselected. Turning debt on leaves this choice as it is.
    var pay by remember { mutableStateOf(PayMethod.CASH) }
    // Starts from the club's auto-print setting.
    var print by remember { mutableStateOf(s.autoPrintDefault) }
    var debt by remember { mutableStateOf<DebtDraft?>(null) }
    // Set when a press is refused because the debt draft cannot become a request.
    var refused by remember { mutableStateOf(false) }
    AppBottomSheet(station.name, dismiss, footer = {
        SheetButtons(strings.actionStop to {
            // Debts on without a debt that can be recorded (no name) closes nothing, as in the bar cart.
            val request = debt?.toRequest(total)
            // A debt draft that yields no request blocks checkout and shows the notice below.
            // Without a draft, or with a valid request, Checkout carries the session's own
            // discount.
            if (debt != null && request == null) refused = true
            else onEvent(StationsEvent.Checkout(station.id, pay, session.discount, print && s.printerReady, debt = request))
        })
    }) {
        // The label's " UZS" text is removed before the formatted total is appended.
        Text("${strings.currentBill.replace(" UZS", "")}: ${formatMoney(total)}", style = AppTheme.type.headline, color = AppTheme.colors.text)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(strings.payCash, pay == PayMethod.CASH, { pay = PayMethod.CASH })
            FilterChip(strings.payCard, pay == PayMethod.CARD, { pay = PayMethod.CARD })
            FilterChip(strings.payTransfer, pay == PayMethod.TRANSFER, { pay = PayMethod.TRANSFER })
            // The debt chip toggles between a fresh DebtDraft and none.
            FilterChip(strings.debtsTitle, debt != null, { debt = if (debt == null) DebtDraft() else null })
        }
        debt?.let { d -> DebtCaptureCard(total, d, { debt = it }) }
        // The notice shows only after a refused press, and only while the draft still has a blank
        // name and no paid entries. Filling in either one hides it.
        if (refused && debt?.run { name.isBlank() && paid.isEmpty() } == true) Text(strings.debtNameRequired, style = AppTheme.type.caption, color = AppTheme.colors.over)
        // The print switch appears only when a printer is ready. Checkout also sends print only
        // together with printerReady, so a true value left over from the default is ignored when
        // no printer is ready.
        if (s.printerReady) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(strings.printerAvailable, Modifier.weight(1f), color = AppTheme.colors.text)
            Switch(print, { print = it })
        }
    }
}

@Composable
private fun MoneyField(text: String, onChange: (String) -> Unit) {
    OutlinedTextField(text, onChange, Modifier.fillMaxWidth(), singleLine = true)
}

/** Full-width buttons, one per (label, action). */
@Composable
private fun SheetButtons(vararg buttons: Pair<String, () -> Unit>) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Buttons appear top to bottom in the order the pairs are passed.
        buttons.forEach { (label, action) ->
            Button(onClick = action, modifier = Modifier.fillMaxWidth()) { Text(label) }
        }
    }
}

/** Small square +/− button of the bar sheet; [filled] marks the primary step. */
@Composable
internal fun SquareStepButton(icon: ImageVector, filled: Boolean, onClick: () -> Unit) {
    val colors = AppTheme.colors
    // The filled variant uses the accent background with the onButton icon tint. The other uses
    // the surface background with the text tint.
    Box(
        Modifier.size(34.dp).clip(RoundedCornerShape(10.dp))
            .background(if (filled) colors.accent else colors.surface)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(18.dp), if (filled) colors.onButton else colors.text) }
}

/** − qty + control; [onChange] gets the new count (0 removes the line). */
@Composable
internal fun BarQtyControl(qty: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // This control does not limit the count; minus sends qty - 1 even at 0, and the caller
        // handles what that means.
        SquareStepButton(Icons.Filled.Remove, false) { onChange(qty - 1) }
        Text("$qty", Modifier.widthIn(min = 20.dp), color = AppTheme.colors.text, style = AppTheme.type.bodyStrong)
        SquareStepButton(Icons.Filled.Add, true) { onChange(qty + 1) }
    }
}
