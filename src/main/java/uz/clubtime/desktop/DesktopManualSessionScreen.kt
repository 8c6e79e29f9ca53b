/*
 * Lets an operator record a session on one station after the fact: a start time on today or
 * yesterday, an optional end time and a payment method. Every value is kept in remembered local
 * state. Each change to the range sends an overlap check to StationsViewModel, and its manualClash
 * and manualBeforeShift results come back through state and block confirmation. Confirming either
 * saves a finished hourly session with its amount or queues a pre-start for a session that is
 * still running, then closes the screen. The private helpers below build the time cards, chips,
 * payment cards and the formatted summary text.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.viewmodel.koinViewModel
import kotlin.time.Duration.Companion.hours
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.formatMoney
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.usecase.rateAt
import uz.clubtime.presentation.components.AppSwitch
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.feature.stations.StationsEvent
import uz.clubtime.presentation.feature.stations.StationsViewModel
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.DeskClockInput
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.Color
import kotlinx.datetime.daysUntil

// Manual-session screen: the form with its time cards, payment choice,
// summary or error card, and the confirm button.
@Composable
fun DesktopManualSessionScreen(
	stationId: String,
	onBack: () -> Unit,
	vm: StationsViewModel = koinViewModel()
) {
	val s = LocalStrings.current
	val deskC = uz.clubtime.core.theme.AppTheme.colors
	// Lifecycle-aware collection, so the stations list, the load flag and the overlap results
	// recompose this screen as they change.
	val state by vm.state.collectAsStateWithLifecycle()
	CollectMessages(vm.events)
	// Before the list loads, no station matches the id; the effect leaves only once stationsLoaded
	// is true, so an early empty list does not close the screen.
	val station = state.stations.firstOrNull { it.id == stationId }
	if (station == null) {
		LaunchedEffect(state.stationsLoaded) { if (state.stationsLoaded) onBack() }
		return
	}
	val tz = remember { TimeZone.currentSystemDefault() }
	// Captured once by remember, so "now" does not advance while the screen stays open; the
	// running duration, the future-time checks and the clock clamping all measure against the
	// moment of first composition.
	val now = remember { Clock.System.now() }
	val nowLocal = now.toLocalDateTime(tz)
	val today = nowLocal.date
	// по умолчанию старт — час назад
	val defaultStart = remember { now.minus(1.hours).toLocalDateTime(tz) }
	var startDate by remember { mutableStateOf(defaultStart.date) }
	var startClock by remember { mutableStateOf(defaultStart.time) }
	// по умолчанию сеанс ещё идёт; свитч включают, чтобы указать конец
	var finished by remember { mutableStateOf(false) }
	// End defaults to the captured now; it is used only once the finished switch is on.
	var endDate by remember { mutableStateOf(nowLocal.date) }
	var endClock by remember { mutableStateOf(nowLocal.time) }
	var pay by remember { mutableStateOf(PayMethod.CASH) }

	val startAt = LocalDateTime(startDate, startClock).toInstant(tz)
	val endAt = LocalDateTime(endDate, endClock).toInstant(tz)
	// Seconds from start to the end, or to now while running, floored at zero; start 14:00 with
	// end 13:30 gives -1800, clamped to 0, which makes the form invalid.
	val durationSec = ((if (finished) endAt else now).epochSeconds - startAt.epochSeconds)
		.coerceAtLeast(0)

	// Restarts whenever the station, either instant or the switch changes, cancelling the previous
	// run. A zero duration clears the view model's overlap result so an old clash is not left
	// showing.
	LaunchedEffect(station.id, startAt, endAt, finished) {
		if (durationSec > 0) vm.onEvent(
			StationsEvent.CheckManualOverlap(station.id, startAt, if (finished) endAt else now)
		)
		else vm.onEvent(StationsEvent.ClearManualOverlap)
	}
	val clash = state.manualClash
	val beforeShift = state.manualBeforeShift
	
	// Confirmation needs a positive duration, no start or end after the captured now, and no clash
	// or before-shift result from the view model.
	val valid =
		durationSec > 0 &&
				startAt <= now &&
				(!finished || endAt <= now) &&
				clash == null &&
				beforeShift == null
	// Bills the whole duration at the rate in force at the start instant; for example a rate of
	// 12000 over 5400 seconds gives 12000 × 5400 / 3600 = 18000.
	val amount = station.rateAt(startAt) * durationSec / 3600

	// imePadding lifts the content above the on-screen keyboard while the clock is typed in.
	Column(Modifier.fillMaxSize().imePadding()) {
		FullScreenHeader(s.manualSessionTitle, onBack)

		// weight(1f) lets this scrolling column take the leftover height, so the confirm row below
		// stays pinned at the bottom.
		Column(
			Modifier
				.weight(1f)
				.verticalScroll(rememberScrollState())
				.padding(horizontal = Dimens.screenHPadding),
			verticalArrangement = Arrangement.spacedBy(Dimens.gapL)
		) {
			Text(
				"${station.name} · ${s.manualSessionHint}",
				color = deskC.muted, style = AppTheme.type.caption
			)

			// ── НАЧАЛО ─────────────────────────────────────────────
			DeskTimeCard(
				s.startTimeLabel, startDate, today, startClock,
				{ startDate = it; if (it == today && startClock > nowLocal.time) startClock = nowLocal.time },
				{
					// The date handler above clamps the clock to now when today is chosen; this
					// clock handler instead moves the date back, so neither path leaves a start in
					// the future.
					startClock = it
					// время позже текущего сегодня — значит, это было вчера
					if (startDate == today && it > nowLocal.time) {
						// Example: at 10:00, picking 22:00 while today is selected gives 22:00
						// yesterday.
						startDate = today.minus(DatePeriod(days = 1))
					}
				},
				s
			)

			// ── КОНЕЦ (сеанс ещё идёт — свитч снят) ───────────────
			Column(
				Modifier.fillMaxWidth()
					.clip(RoundedCornerShape(Dimens.cardRadius))
					.background(deskC.surface)
					.border(1.dp, deskC.hairline1, RoundedCornerShape(Dimens.cardRadius))
					.padding(14.dp),
				verticalArrangement = Arrangement.spacedBy(10.dp)
			) {
				Row(verticalAlignment = Alignment.CenterVertically) {
					Column(Modifier.weight(1f)) {
						Text(s.endTimeLabel, color = deskC.text, style = AppTheme.type.bodyStrong)
						// The hint appears only while the switch is off, telling the user that the
						// session is still running.
						if (!finished) Text(
							s.stillRunningHint,
							color = deskC.text2, style = AppTheme.type.caption
						)
					}
					// Flipping the switch changes finished, which is an effect key, so the overlap
					// check reruns against endAt or now.
					AppSwitch(
						finished,
						{ finished = it }
					)
				}
				// The end row is hidden when the switch is off, but endDate and endClock keep
				// their values for when it is turned back on.
				if (finished) {
					DeskDateTimeRow(
						endDate, today, endClock,
						{
							// The same clamp as the start date: choosing today pulls a future
							// clock back to the captured now.
							endDate = it; if (it == today && endClock > nowLocal.time) endClock =
							nowLocal.time
						},
						{
							endClock = it
							// The same rollback as the start clock: a time later than now on today
							// means yesterday.
							if (endDate == today && it > nowLocal.time) {
								endDate = today.minus(DatePeriod(days = 1))
							}
						},
						s
					)
				}
			}

			// ── ОПЛАТА ─────────────────────────────────────────────
			// Только для уже завершённого сеанса.
			if (finished) {
				// Shown only for a finished session; pay keeps its last choice while the section
				// is hidden.
				Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
					Text(
						s.payType, color = deskC.text2,
						style = AppTheme.type.caption.copy(fontWeight = FontWeight.SemiBold)
					)
					Row(
						Modifier.fillMaxWidth(),
						horizontalArrangement = Arrangement.spacedBy(Dimens.gapM)
					) {
						// Each card writes its own method into pay, and it is drawn as selected
						// when pay equals that method.
						DeskManualPayCard(
							Modifier.weight(1f),
							Icons.Filled.Payments, s.payCash,
							pay == PayMethod.CASH
						) { pay = PayMethod.CASH }
						DeskManualPayCard(
							Modifier.weight(1f),
							Icons.Filled.CreditCard, s.payCard,
							pay == PayMethod.CARD
						) { pay = PayMethod.CARD }
						DeskManualPayCard(
							Modifier.weight(1f),
							Icons.Filled.QrCode2, s.payTransfer,
							pay == PayMethod.TRANSFER
						) { pay = PayMethod.TRANSFER }
					}
				}
			}

			// ── ИТОГ / ОШИБКА ──────────────────────────────────────
			if (clash != null || beforeShift != null || !valid) {
				// The error card replaces the summary whenever the form is invalid, so the amount
				// is never shown for a blocked range.
				Row(
					Modifier.fillMaxWidth()
						.clip(RoundedCornerShape(Dimens.cardRadius))
						.background(deskC.over.copy(alpha = 0.16f))
						.border(
							1.dp,
							deskC.over.copy(alpha = 0.5f),
							RoundedCornerShape(Dimens.cardRadius)
						)
						.padding(14.dp),
					horizontalArrangement = Arrangement.spacedBy(10.dp)
				) {
					Icon(
						Icons.Filled.ErrorOutline, null, Modifier.size(20.dp),
						tint = deskC.over
					)
					Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
						// Message priority: a clash first, then the before-shift limit, then the
						// generic range error, which covers a zero duration or a start or end
						// after now.
						Text(
							if (clash != null) s.errOverlapBusy
							else if (beforeShift != null) s.errBeforeShift
							else s.errTimeRange,
							color = deskC.over,
							style = AppTheme.type.bodyStrong
						)
						// The before-shift instant is shown only when no clash is reported,
						// matching the message chosen above.
						if (clash == null && beforeShift != null) {
							val bs = beforeShift.toLocalDateTime(tz)
							Text(
								"${deskDayLabel(bs.date, today, s)} ${deskHm(bs.time)}",
								color = deskC.over,
								style = AppTheme.type.mono.copy(fontWeight = FontWeight.Bold)
							)
						}
						if (clash != null) {
							val cs = clash.startedAt.toLocalDateTime(tz)
							// endedAt may be null; then only the clash's start is printed, with no
							// " – end" part.
							val ce = clash.endedAt?.toLocalDateTime(tz)
							Text(
								"${deskDayLabel(cs.date, today, s)} ${deskHm(cs.time)}" +
										if (ce != null) " – ${deskHm(ce.time)}"
										else "",
								color = deskC.over,
								style = AppTheme.type.mono.copy(fontWeight = FontWeight.Bold)
							)
						}
					}
				}
			} else {
				// Reached only when valid is true, so both the duration and the amount shown are
				// positive.
				Column(
					Modifier.fillMaxWidth()
						.clip(RoundedCornerShape(Dimens.cardRadius))
						.background(deskC.surface2)
						.padding(14.dp),
					verticalArrangement = Arrangement.spacedBy(8.dp)
				) {
					DeskSummaryLine(
						s.startTimeLabel,
						"${deskDayLabel(startDate, today, s)} ${deskHm(startClock)}",
						deskC.text
					)
					// The end line appears only for a finished session; a running one has no end
					// yet.
					if (finished) DeskSummaryLine(
						s.endTimeLabel,
						"${deskDayLabel(endDate, today, s)} ${deskHm(endClock)}",
						deskC.text
					)
					Box(
						Modifier.fillMaxWidth().height(1.dp)
							.background(deskC.hairline1)
					)
					DeskSummaryLine(
						s.durationLabel,
						deskDuration(durationSec, s),
						deskC.text
					)
					DeskSummaryLine(
						s.amount,
						formatMoney(amount),
						deskC.accent
					)
				}
			}
			Spacer(Modifier.height(4.dp))
		}

		// ── ДЕЙСТВИЕ ───────────────────────────────────────────────
		val btnBg = if (valid) deskC.accent else deskC.surface2
		// The muted colours mirror clickable(enabled = valid), so a disabled button also looks
		// disabled.
		val btnFg = if (valid) deskC.onButton else deskC.muted
		Row(
			Modifier.fillMaxWidth()
				.padding(Dimens.screenHPadding)
				.navigationBarsPadding()
				.height(50.dp)
				.clip(RoundedCornerShape(14.dp))
				.background(btnBg)
				.clickable(enabled = valid) {
					// оплата сохраняется только для завершённого сеанса
					when {
						// A finished session is saved with both instants, the HOURLY plan, the
						// chosen payment and the computed amount.
						finished -> {
							vm.onEvent(
								StationsEvent.AddManualSession(
									station.id,
									startAt,
									endAt,
									PlanType.HOURLY,
									pay,
									amount
								)
							)
						}
						else -> {
							// A running session sends only the station and startAt; the payment
							// and amount are not passed on.
							vm.onEvent(
								StationsEvent.EnqueuePreStart(
									station.id,
									startAt
								)
							)
						}
					}
					// Navigates back right after the event is sent, without waiting for any
					// result.
					onBack()
				},
			horizontalArrangement = Arrangement.Center,
			verticalAlignment = Alignment.CenterVertically
		) {
			Icon(Icons.Filled.CheckCircle, null, Modifier.size(20.dp), tint = btnFg)
			// The two leading spaces separate the label from the icon in the row.
			Text(
				"  " + if (finished) s.add else s.start,
				color = btnFg, style = AppTheme.type.body.copy(fontWeight = FontWeight.Bold),
			)
		}
	}
}

/** Card with a title above the date chips and clock input row. */
@Composable
private fun DeskTimeCard(
    title: String,
    date: LocalDate,
    today: LocalDate,
    clock: LocalTime,
    onDate: (LocalDate) -> Unit,
    onClock: (LocalTime) -> Unit,
    s: Strings,
) {
    val colors = AppTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.cardRadius))
            .background(colors.surface)
            .border(1.dp, colors.hairline1, RoundedCornerShape(Dimens.cardRadius))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, color = colors.text, style = AppTheme.type.bodyStrong)
        // Reuses the same row as the end card, so start and end share the chip and clock
        // behaviour.
        DeskDateTimeRow(date, today, clock, onDate, onClock, s)
    }
}

/** "Today" / "yesterday" chips on the left, clock input on the right. */
@Composable
private fun DeskDateTimeRow(
    date: LocalDate,
    today: LocalDate,
    clock: LocalTime,
    onDate: (LocalDate) -> Unit,
    onClock: (LocalTime) -> Unit,
    s: Strings,
) {
    val yesterday = today.minus(DatePeriod(days = 1))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only today and yesterday can be picked; a chip is highlighted when the current date
        // equals its day.
        DeskDayChip(s.todayWord, date == today, { onDate(today) })
        DeskDayChip(s.yesterday, date == yesterday, { onDate(yesterday) })
        Spacer(Modifier.weight(1f))
        DeskClockInput(clock, onClock)
    }
}

/**
 * A pill-shaped toggle whose selected state swaps to text-coloured fill and border with onButton
 * text.
 */
@Composable
private fun DeskDayChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = AppTheme.colors
    val shape = RoundedCornerShape(99.dp)
    Row(
        Modifier.clip(shape)
            .background(if (selected) c.text else c.surface2)
            .border(1.dp, if (selected) c.text else c.hairline1, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(
            label,
            color = if (selected) c.onButton else c.text2,
            style = AppTheme.type.caption.copy(
                fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
            ),
        )
    }
}

/**
 * A payment option that stays on the same surface when selected and shows it through a thicker,
 * text-coloured border and tint.
 */
@Composable
private fun DeskManualPayCard(
    modifier: Modifier,
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val c = AppTheme.colors
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = modifier
            .clip(shape)
            .background(c.surface2)
            .border(
                if (selected) 1.5.dp else 1.dp,
                if (selected) c.text else c.hairline1,
                shape,
            )
            .clickable(onClick = onClick)
            .padding(vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            icon,
            null,
            modifier = Modifier.size(20.dp),
            tint = if (selected) c.text else c.text2,
        )
        // maxLines = 1 keeps the three cards the same height when a label is long.
        Text(
            label,
            color = if (selected) c.free else c.text2,
            style = AppTheme.type.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
        )
    }
}

/**
 * Label on the left takes the free width through weight(1f), and the value in monospace sits flush
 * right.
 */
@Composable
private fun DeskSummaryLine(label: String, value: String, valueColor: Color) {
    val c = AppTheme.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = c.text2, style = AppTheme.type.body, modifier = Modifier.weight(1f))
        Text(value, color = valueColor, style = AppTheme.type.mono.copy(fontWeight = FontWeight.SemiBold))
    }
}

/**
 * Zero-padded hours and minutes with seconds dropped; 9:05:42 becomes "09:05".
 */
private fun deskHm(t: LocalTime): String =
    "${t.hour.toString().padStart(2, '0')}:${t.minute.toString().padStart(2, '0')}"

// Today and yesterday get words, older days a day/month label.
private fun deskDayLabel(date: LocalDate, today: LocalDate, s: Strings): String {
    // Whole days from date up to today; a date after today gives a negative number and falls
    // through to the day and month label.
    val diff = date.daysUntil(today)
    return when (diff) {
        0 -> s.todayWord
        1 -> s.yesterday
        else -> s.dayMonth(date.dayOfMonth, date.monthNumber)
    }
}

/**
 * Whole hours and leftover minutes, with remaining seconds dropped and hours not capped at 24;
 * 5430 s gives 1 h and 1830 / 60 = 30 min.
 */
private fun deskDuration(sec: Long, s: Strings): String {
    val h = sec / 3600
    val m = (sec % 3600) / 60
    return "$h ${s.hoursShort} $m ${s.minutesShort}"
}
