/*
 * Renders the shift report as rows inside a caller's Column: income, payment-type breakdown,
 * debts, expenses and the cash left per payment channel. ShiftSummaryRows reads every figure from
 * ShiftSummary and only chooses which sections appear; it does no arithmetic apart from the sign
 * prefixes. It builds each section from a ShiftSectionLabel heading, then ShiftRow lines, with
 * ShiftSubRow used for rental items. The display strings come from LocalStrings and the colors
 * from AppTheme. Values go through formatMoney, and minus adds a sign to outgoing amounts.
 */
package uz.clubtime.presentation.feature.shift

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatMoney
import uz.clubtime.data.local.ShiftSummary

/**
 * Содержимое отчёта смены: строки рисуются в колонке вызывающего.
 */
@Composable
fun ColumnScope.ShiftSummaryRows(sum: ShiftSummary) {
    // Strings and colors are read once from the composition and reused by every row below.
    val s = LocalStrings.current
    val colors = AppTheme.colors

    // ── Приход ───────────────────────────────────────────────────────
    ShiftSectionLabel(text = s.cashIncome, first = true)
    ShiftRow(label = s.game, value = formatMoney(sum.gameTotal), valueColor = colors.text)
    ShiftRow(label = s.navBar, value = formatMoney(sum.barTotal), valueColor = colors.text)
    // The rental block appears if either its total is positive or there are itemised uses, so uses
    // that sum to zero still get listed.
    if (sum.rentalTotal > 0 || sum.rentalUses.isNotEmpty()) {
        ShiftRow(label = s.rentalTitle, value = formatMoney(sum.rentalTotal), valueColor = colors.text)
        sum.rentalUses.forEach { use ->
            val txt = if (use.qty > 1) "${use.name} × ${use.qty}" else use.name
            ShiftSubRow(txt, formatMoney(use.amount))
        }
    }
    // «Сеансов» — счётчик, а не сумма; выводится цветом text2.
    ShiftRow(label = s.sessionsCount, value = "${sum.sessions}", valueColor = colors.text2)
    // The income total is taken as given from sum.total rather than added up from the rows above,
    // and it is highlighted bold in the free color.
    ShiftRow(
        label = s.shiftIncomeTotal,
        value = formatMoney(sum.total),
        valueColor = colors.free,
        bold = true,
    )

    // ── По способу оплаты (приходная часть) ──────────────────────────
    ShiftSectionLabel(text = s.payType)
    // These amounts are the income split by payment channel, so they are shown unsigned in the
    // plain text color.
    ShiftRow(label = s.payCash, value = formatMoney(sum.cash), valueColor = colors.text)
    ShiftRow(label = s.payCard, value = formatMoney(sum.card), valueColor = colors.text)
    ShiftRow(label = s.payTransfer, value = formatMoney(sum.transfer), valueColor = colors.text)

    // ── Долги (если были внесённые/погашенные за смену) ──────────────
    // Свой блок: «выдал» (−, ушли деньги) и «погасил» (+, пришли).
    val hasDebts = sum.debts.givenTotal > 0 || sum.debts.repaidTotal > 0
    // hasDebts is computed once and checked again below, where it also forces the cash-left block
    // to appear.
    if (hasDebts) {
        ShiftSectionLabel(text = s.debtsTitle)
        if (sum.debts.givenTotal > 0)
            // Each debt line is shown only when its own total is positive, so the section can hold
            // one line or two.
            ShiftRow(label = s.debtGivenLabel, value = minus(sum.debts.givenTotal), valueColor = colors.over)
        if (sum.debts.repaidTotal > 0)
            // Repayments bring money in, so they get a plus prefix and the free color, while debts
            // given get the minus sign.
            ShiftRow(label = s.debtRepaidLabel, value = "+${formatMoney(sum.debts.repaidTotal)}", valueColor = colors.free)
    }

    // ── Расходы ──────────────────────────────────────────────────────
    if (sum.expenseTotal > 0 || hasDebts) {
        // The cash-left block is reached when there are expenses or debts, but the expense
        // breakdown itself only shows when expenseTotal is positive.
        if (sum.expenseTotal > 0) {
            ShiftSectionLabel(text = s.cashExpense)
            // A channel with zero expense still gets a row, and minus prints it without a sign.
            ShiftRow(label = s.payCash, value = minus(sum.expenseCash), valueColor = colors.over)
            ShiftRow(label = s.payCard, value = minus(sum.expenseCard), valueColor = colors.over)
            ShiftRow(label = s.payTransfer, value = minus(sum.expenseTransfer), valueColor = colors.over)
            ShiftRow(
                label = s.shiftExpenseTotal,
                value = minus(sum.expenseTotal),
                valueColor = colors.over,
                bold = true,
            )
        }
        // The leftover amounts per channel and netTotal come precomputed from ShiftSummary;
        // nothing here checks that they add up.
        ShiftSectionLabel(text = s.shiftCashLeftTitle)
        ShiftRow(label = s.payCash, value = formatMoney(sum.cashLeft), valueColor = colors.text)
        ShiftRow(label = s.payCard, value = formatMoney(sum.cardLeft), valueColor = colors.text)
        ShiftRow(label = s.payTransfer, value = formatMoney(sum.transferLeft), valueColor = colors.text)
        ShiftRow(label = s.total, value = formatMoney(sum.netTotal), valueColor = colors.text, bold = true)
    }
}

// Сумма со знаком минус; ноль выводится без знака.
private fun minus(v: Long): String =
    if (v == 0L) formatMoney(0L) else "−" + formatMoney(v)

/* ─── Строки ─── */

@Composable
private fun ShiftSectionLabel(text: String, first: Boolean = false) {
    // The first heading skips the top padding and the divider, so the report starts flush with the
    // caller's content.
    val colors = AppTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (first) 0.dp else 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // hairline divider перед heading (кроме первого блока); после него —
        // 6dp gap до самого текста (через spacedBy).
        if (!first) {
            // This is a 1dp hairline separating the heading from the previous section, with
            // spacedBy putting 6dp between it and the text.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colors.hairline1),
            )
        }
        // Locale.ROOT keeps the uppercasing independent of the device locale.
        Text(
            text = text.uppercase(Locale.ROOT),
            style = AppTheme.type.microLabel.copy(
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.6.sp,
            ),
            color = colors.muted,
        )
    }
}

/**
 * One label/value line: bold raises the value from 14sp SemiBold to 16sp Bold and switches the
 * label from text2 to text.
 */
@Composable
private fun ShiftRow(
    label: String,
    value: String,
    valueColor: Color,
    bold: Boolean = false,
) {
    val colors = AppTheme.colors
    // label слева, value справа. Значения — mono-шрифтом; размер и
    // насыщенность зависят от `bold`.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted label takes whatever width the value leaves and is cut to one ellipsized
        // line, so long labels never squeeze the amount.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = AppTheme.type.body,
            color = if (bold) colors.text else colors.text2,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = value,
            style = AppTheme.type.mono.copy(
                fontSize = if (bold) 16.sp else 14.sp,
                fontWeight = if (bold) FontWeight.Bold else FontWeight.SemiBold,
            ),
            color = valueColor,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Подстрока «под-айтем» — разбивка прокатов под строкой «Прокат».
 * С отступом слева, меньшим кеглем и приглушённым (muted) цветом.
 */
@Composable
private fun ShiftSubRow(label: String, value: String) {
    val colors = AppTheme.colors
    // Same layout as ShiftRow, but indented 12dp and drawn in smaller muted text so it reads as a
    // child of the rental row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = AppTheme.type.caption,
            color = colors.muted,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = value,
            style = AppTheme.type.mono.copy(fontSize = 12.sp),
            color = colors.muted,
            textAlign = TextAlign.End,
        )
    }
}
