/*
 * Renders a reporting period's summary as stacked cards inside one lazy list item, taking every
 * figure from a single ReportData and every label from Strings. Calling the instance lays out a
 * column of SplitCard rows: the game and bar shares, then an optional rental card beside the
 * expense card, then a full-width debt card that appears only when debts moved. The two callbacks
 * are passed in, so navigation to the expenses and debtors screens happens outside this class.
 */
package uz.clubtime.presentation.feature.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.formatMoney

/**
 * Period-summary LazyColumn content: split rows + debt card.
 */
internal class ReportsSummaryItem(
    private val data: ReportData,
    private val colors: AppColorPalette,
    private val strings: Strings,
    private val onOpenDebtors: () -> Unit,
    private val onOpenExpenses: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(Dimens.gapL),
            horizontalAlignment = Alignment.Start,
        ) {
            // Row 1: Game | Bar (always equal width)
            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.gapL),
                verticalAlignment = Alignment.Top,
            ) {
                // Giving both cards a weight of 1f splits the row's width evenly between them.
                // Their percentages come precomputed from ReportData, unlike the rental share
                // below.
                SplitCard(
                    modifier = Modifier.weight(1f),
                    icon = Icons.Filled.SportsEsports,
                    color = colors.active,
                    label = strings.gameRevenue,
                    amount = data.gameTotal,
                    percent = data.gamePct,
                )
                SplitCard(
                    modifier = Modifier.weight(1f),
                    icon = Icons.Filled.LocalBar,
                    color = colors.approaching,
                    label = strings.barSales,
                    amount = data.barTotal,
                    percent = data.barPct,
                )
            }
            // Row 2: Rentals (if any) | Expense
            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.gapL),
                verticalAlignment = Alignment.Top,
            ) {
                // The rental card appears only when the rental total is positive. When it is
                // absent, the expense card's 1f weight alone fills the whole row.
                if (data.rentalTotal > 0L) {
                    // The Long product is taken before dividing, and the result truncates. For
                    // example, rentalTotal 1234 and total 5000 give 123400 / 5000 = 24. Checking
                    // that total is positive avoids an ArithmeticException when the total is zero.
                    val rentPct = if (data.total > 0L) (data.rentalTotal * 100 / data.total).toInt() else 0
                    SplitCard(
                        modifier = Modifier.weight(1f),
                        icon = Icons.Filled.Handyman,
                        color = colors.free,
                        label = strings.rentalTitle,
                        amount = data.rentalTotal,
                        percent = rentPct,
                    )
                }
                // The amount is negated so the card reads as an outflow. The sub line shows cash
                // on hand and turns to the "over" colour only when some expense exists; otherwise
                // it is muted.
                SplitCard(
                    modifier = Modifier.weight(1f),
                    icon = Icons.Filled.Payments,
                    color = colors.over,
                    label = strings.expenseTitle,
                    amount = -data.expenseTotal,
                    percent = 0,
                    sub = strings.cashOnHand + ": " + formatMoney(data.cashLeft),
                    subColor = if (data.expenseTotal > 0) colors.over else colors.muted,
                    onClick = onOpenExpenses,
                )
            }
            // Debt roll-up; clicking opens the debtors list.
            if (data.debts.givenTotal > 0 || data.debts.repaidTotal > 0) {
                // Either a positive given total or a positive repaid total shows this card. A
                // period with only repayments therefore shows an amount of zero, plus the
                // "+"-prefixed repaid sum.
                SplitCard(
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Filled.MenuBook,
                    color = colors.over,
                    label = strings.debtGivenLabel,
                    amount = -data.debts.givenTotal,
                    percent = 0,
                    sub = strings.debtRepaidLabel + ": +" + formatMoney(data.debts.repaidTotal),
                    subColor = if (data.debts.givenTotal > 0) colors.over else colors.muted,
                    onClick = onOpenDebtors,
                )
            }
        }
    }
}
