/*
 * Draws a centered, rounded "show more" button in a lazy list, and tapping it sends
 * ExpensesEvent.LoadMore to the view model. The colors, view model and strings are fixed when the
 * instance is built, so a call only needs to supply the lazy item scope.
 */
package uz.clubtime.presentation.feature.expenses

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.AppTheme

internal class ShowMoreItem(
    private val colors: AppColorPalette,
    private val vm: ExpensesViewModel,
    private val strings: Strings,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The Box spans the full width, so centered content puts the button in the middle of the
        // row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Clip comes before background and clickable, so the fill and the touch ripple stay
            // inside the rounded corners. Clickable comes before the inner padding, so taps on the
            // padding also count.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.surface2)
                    .border(1.dp, colors.hairline1, RoundedCornerShape(10.dp))
                    .clickable { vm.onEvent(ExpensesEvent.LoadMore) }
                    .padding(horizontal = 18.dp, vertical = 9.dp),
            ) {
                Text(
                    text = strings.syncShowMore(50),
                    color = colors.text,
                    style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold),
                )
            }
        }
    }
}
