package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme

/**
 * Footer under the reservation list: a spinner while loading, otherwise a
 * "load more" button. Renders nothing when there is nothing more to load.
 */
@Composable
fun LoadMoreFooter(
    hasMore: Boolean,
    loading: Boolean,
    onMore: () -> Unit,
) {
    val s = localStrings.current
    val colors = AppTheme.colors
    // Stays visible while loading even when hasMore is false, so a request still in flight keeps
    // its spinner.
    if (!hasMore && !loading) return
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Loading wins over hasMore, and the button is swapped out during a load, so onMore cannot
        // fire again until it finishes.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = colors.accent,
                strokeWidth = 2.dp,
            )
        } else {
            // Clip comes before background so the fill is rounded, and clickable comes before
            // padding so the whole padded pill takes taps.
            Text(
                s.reservationLoadMore,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.surface2)
                    .border(1.dp, colors.hairline1, RoundedCornerShape(12.dp))
                    .clickable(onClick = onMore)
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                color = colors.text,
                style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold),
            )
        }
    }
}
