/*
 * Renders a full-screen payment history. On first composition it sends the Load and LoadOrders
 * events to BillingViewModel, then redraws from the collected state. The state's ordersLoading,
 * orders and autopayOffered fields choose between a spinner, an empty message and a scrolling list
 * of cards, and decide whether the saved-cards row appears. Each PaymentOrderDto goes to
 * OrderCard, which turns its status, period and source strings into localized labels and colours
 * and formats its timestamp through fmtDate. The screen leaves through the onBack and
 * onManageCards callbacks.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.formatSubPrice
import uz.clubtime.core.util.isAppleStore
import uz.clubtime.data.remote.dto.PaymentOrderDto
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.components.FullScreenOverlay
import uz.clubtime.presentation.components.tint

/**
 * Full-screen list of the user's payment orders, with an entry to the saved
 * cards when autopay is offered.
 */
@Composable
fun PaymentHistoryScreen(
    onBack: () -> Unit,
    onManageCards: () -> Unit = {},
    vm: BillingViewModel = koinViewModel(),
) {
    val s = LocalStrings.current
    val colors = AppTheme.colors
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on Unit, so both loads run once each time the screen enters composition, not on every
    // recomposition. Load is sent before LoadOrders.
    LaunchedEffect(Unit) {
        vm.onEvent(BillingEvent.Load)
        vm.onEvent(BillingEvent.LoadOrders)
    }

    // Dismissing the overlay and the header's back button both call the same onBack.
    FullScreenOverlay(onDismiss = onBack) {
        Column(Modifier.fillMaxSize().background(colors.bg)) {
            FullScreenHeader(title = s.paymentHistory, onBack = onBack)

            // Card management is hidden on Apple Store builds.
            if (!isAppleStore() && state.autopayOffered) {
                Box(
                    Modifier.padding(horizontal = Dimens.screenHPadding).padding(top = 8.dp),
                ) {
                    ManageActionRow(
                        icon = Icons.Filled.CreditCard,
                        label = s.apMyCards,
                        accent = colors.accent,
                        onClick = onManageCards,
                    )
                }
            }

            when {
            // The spinner shows only while loading with nothing to display. A reload that starts
            // with 3 orders already in state keeps the list on screen instead of replacing it with
            // the spinner.
            state.ordersLoading && state.orders.isEmpty() ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(26.dp), color = colors.text2, strokeWidth = 2.dp)
                }
            // Reached only when the list is empty and loading has stopped, so the empty message
            // never flickers in before the first fetch begins.
            state.orders.isEmpty() ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(s.historyEmpty, color = colors.muted, style = AppTheme.type.body)
                }
            else ->
                Column(
                    Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                        .padding(horizontal = Dimens.screenHPadding, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) { state.orders.forEach { OrderCard(it) } }
            }
        }
    }
}

/**
 * Draws one order as a card. The left column holds the plan, date, source and promo code; the
 * right column holds the amount and a coloured status badge.
 */
@Composable
private fun OrderCard(o: PaymentOrderDto) {
    val s = LocalStrings.current
    val colors = AppTheme.colors
    // Only PAID and CANCELED have their own labels. Any other status, including an unknown or
    // misspelled one, shows the created label with the approaching colour.
    val (label, color) = when (o.status) {
        "PAID" -> s.payStatusPaid to colors.free
        "CANCELED" -> s.payStatusCanceled to colors.over
        else -> s.payStatusCreated to colors.approaching
    }
    // Every period other than YEARLY and LIFETIME, unknown values included, is labelled monthly.
    val periodLabel = when (o.period) {
        "YEARLY" -> s.planYearly; "LIFETIME" -> s.planLifetime; else -> s.planMonthly
    }
    // Orders with no paidAt, such as unpaid or cancelled ones, show their creation time instead.
    val paidAt = o.paidAt ?: o.createdAt
    val date = fmtDate(paidAt)
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Dimens.cardRadius))
            .background(colors.surface)
            .border(1.dp, colors.hairline1, RoundedCornerShape(Dimens.cardRadius))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(o.planName, color = colors.text, style = AppTheme.type.bodyStrong,
                    maxLines = 1)
                Text("· $periodLabel", color = colors.muted, style = AppTheme.type.caption)
            }
            // GOOGLE maps to a fixed, untranslated string, and any unrecognized source falls back
            // to the Click label.
            val srcLabel = when (o.source) {
                "PAYLOV" -> s.paySrcAuto; "ADMIN" -> s.paySrcManual; "APPLE" -> s.paySrcApple; "GOOGLE" -> "Google Play"
                else -> s.paySrcClick
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(date, color = colors.text2, style = AppTheme.type.microLabel)
                Text("· $srcLabel", color = colors.muted, style = AppTheme.type.microLabel,
                    maxLines = 1)
            }
            // The promo line is added only for a non-null code. An empty code still draws the
            // ticket with no text after it.
            if (o.promoCode != null) {
                Text("🎟 ${o.promoCode}", color = colors.free, style = AppTheme.type.microLabel)
            }
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(formatSubPrice(o.amount), color = colors.text,
                style = AppTheme.type.mono.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold))
            // The badge fill comes from the same status colour passed through tint(15), so the
            // text and background always match the status.
            Box(
                Modifier.clip(RoundedCornerShape(8.dp)).background(color.tint(15))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            ) {
                Text(label, color = color, style = AppTheme.type.microLabel.copy(fontWeight = FontWeight.Bold))
            }
        }
    }
}

/**
 * Parses the string as an ISO-8601 instant, converts it to the device's current time zone, and
 * zero-pads each field into day.month.year · hour:minute. For example, day 5, month 3, hour 9 and
 * minute 7 give 05.03.<year> · 09:07. If parsing throws, it returns the first 10 characters of the
 * input, which is the date part of an ISO string, or the whole string if it is shorter.
 */
private fun fmtDate(iso: String): String = try {
    val dt = Instant.parse(iso).toLocalDateTime(TimeZone.currentSystemDefault())
    "${dt.dayOfMonth.toString().padStart(2, '0')}.${dt.monthNumber.toString().padStart(2, '0')}.${dt.year} · ${dt.hour.toString().padStart(2, '0')}:${dt.minute.toString().padStart(2, '0')}"
} catch (_: Throwable) { iso.take(10) }
