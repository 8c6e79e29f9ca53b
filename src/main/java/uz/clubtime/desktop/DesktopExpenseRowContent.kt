/*
 * Draws one expense as a row of cells inside a Row supplied by the caller: time, a category badge
 * with its label, payment method, note, the amount shown as money spent, and a delete button. The
 * class holds the expense together with the time zone, colour palette, strings and view model.
 * invoke must run inside a Row's content lambda, since it needs that RowScope for its weight
 * modifiers. Tapping the delete button only sends an AskDelete event with this expense to the view
 * model, and the row removes nothing itself.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.datetime.TimeZone

import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatMoney
import uz.clubtime.domain.model.Expense
import uz.clubtime.presentation.components.tint
import uz.clubtime.presentation.feature.expenses.ExpensesEvent
import uz.clubtime.presentation.feature.expenses.ExpensesViewModel
import uz.clubtime.presentation.feature.expenses.expenseCategoryColor
import uz.clubtime.presentation.feature.expenses.expenseCategoryIcon
import uz.clubtime.presentation.feature.expenses.expenseCategoryLabel
import uz.clubtime.presentation.feature.expenses.expensePayLabel

/**
 * Keeps every input the row needs, so at the call site only the RowScope is passed in. Because the
 * class is private, only code in this file can create one.
 */
private class DesktopExpenseRowContent(
    private val expense: Expense,
    private val timeZone: TimeZone,
    private val colors: AppColorPalette,
    private val strings: Strings,
    private val viewModel: ExpensesViewModel,
) {

    /**
     * As an operator invoke, an instance is called like a function, for example content(this)
     * inside a Row lambda.
     */
    @Composable
    operator fun invoke(row: RowScope) {
        // Modifier.weight is an extension on RowScope, so it only resolves with the row brought in
        // as receiver here.
        with(row) {
            RTd(
                hm(expense.at, timeZone),
                0.7f,
                color = colors.text2,
            )

            Row(
                modifier = Modifier.weight(1.1f),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Read once so the badge background and the icon tint are taken from the same
                // category colour.
                val catColor = expenseCategoryColor(expense.category)
                Box(
                    Modifier
                        .size(22.dp)
                        .clip(RoundedCornerShape(7.dp))
                        .background(catColor.tint(16)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = expenseCategoryIcon(expense.category),
                        contentDescription = null,
                        tint = catColor,
                        modifier = Modifier.size(13.dp),
                    )
                }
                Text(
                    text = expenseCategoryLabel(expense.category, strings),
                    style = AppTheme.type.body.copy(fontSize = 13.sp),
                    color = colors.text,
                    maxLines = 1,
                )
            }

            RTd(
                expensePayLabel(expense.payMethod, strings),
                0.8f,
                color = colors.text2,
                singleLine = false,
            )

            // A note that is blank, including one made only of spaces, shows a dash in the muted
            // colour. ifBlank and isBlank apply the same test, so the text and its colour always
            // agree.
            RTd(
                expense.note.ifBlank { "—" },
                1.8f,
                color = if (expense.note.isBlank()) colors.muted else colors.text2,
                singleLine = false,
            )

            // The formatted amount gets a leading minus so it reads as money spent, drawn bold in
            // colors.over and aligned to the end.
            RTd(
                "-" + expense.amount.formatMoney(),
                1f,
                alignEnd = true,
                bold = true,
                color = colors.over,
            )

            // Delete button
            Box(
                modifier = Modifier.weight(0.35f),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // Clipping comes before background and clickable, so the fill and the press
                // indication both keep the rounded 8 dp corners. The outer weighted Box holds this
                // 26 dp button at the end of its column.
                Box(
                    Modifier
                        .size(26.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.surface2)
                        .clickable { viewModel.onEvent(ExpensesEvent.AskDelete(expense)) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.DeleteOutline,
                        contentDescription = null,
                        tint = colors.text2,
                        modifier = Modifier.size(15.dp),
                    )
                }
            }
        }
    }

}
