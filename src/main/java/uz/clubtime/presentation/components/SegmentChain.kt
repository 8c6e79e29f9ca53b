/*
 * Renders a session's segments as a chain of station chips, each followed by its duration and
 * charge, with arrows between them. chainRows turns SessionSegment values into SegmentChainRow
 * values. SegmentChain lays them out either in a Column, one row per segment, or in a wrapping
 * FlowRow. ChainItem draws each segment and picks colors from two flags: whether the row is
 * current, and whether the chain sits on a colored plate.
 */
package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppColors
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatMoney
import uz.clubtime.domain.model.SessionSegment
import uz.clubtime.domain.usecase.loggedSeconds
import uz.clubtime.presentation.feature.stations.formatDurationShort

/**
 * Keeps segment order and passes station name, logged seconds and charge positionally; the current
 * flag is not passed here, so it takes SegmentChainRow's own default.
 */
fun List<SessionSegment>.chainRows(): List<SegmentChainRow> = map {
    SegmentChainRow(it.stationName, it.loggedSeconds, it.charge)
}

/**
 * Цепочка сегментов сессии с разбивкой суммы: `▸ ПК-01 15м · 12 000 → ▸ Плейстейшн 30м · 35 000`.
 * Текущий сегмент ([SegmentChainRow.current]) выделяется заливкой/контрастом.
 * [onPlate] — на цветном бэкграунде (статусный плейт) вместо нейтральной темы.
 * [stacked] — каждый сегмент на своей строке (вместо FlowRow с переносом).
 */
@Composable
fun SegmentChain(
    rows: List<SegmentChainRow>,
    modifier: Modifier = Modifier,
    onPlate: Boolean = false,
    fontSize: TextUnit = 11.sp,
    stacked: Boolean = false,
) {
    // Returning early emits no Column or FlowRow at all, so an empty chain takes no space even if
    // the modifier adds padding.
    if (rows.isEmpty()) return
    val colors = AppTheme.colors
    // On a plate the arrow uses the plate foreground at 55% alpha, so it reads as dimmer than the
    // chips; otherwise it uses the theme's muted color.
    val arrowColor = if (onPlate) AppColors.Plate.onPlate.copy(alpha = 0.55f) else colors.muted

    if (stacked) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            rows.forEachIndexed { i, r ->
                // Каждый сегмент — на своей строке; сегмент занимает до
                // оставшейся ширины, стрелка идёт следом.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f, fill = false) lets a long item shrink into the width left beside
                    // the arrow instead of pushing the arrow out, without stretching short items
                    // to fill the row.
                    ChainItem(
                        row = r,
                        onPlate = onPlate,
                        fontSize = fontSize,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    // Arrows go only between segments: with 3 rows, indices 0 and 1 get an arrow
                    // and index 2 (lastIndex) does not.
                    if (i != rows.lastIndex) {
                        Text("→", color = arrowColor,
                            style = AppTheme.type.caption.copy(fontSize = fontSize))
                    }
                }
            }
        }
    } else {
        FlowRow(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            rows.forEachIndexed { i, r ->
                ChainItem(row = r, onPlate = onPlate, fontSize = fontSize)
                if (i != rows.lastIndex) {
                    // The 2.dp top padding matches the chip's vertical padding, so the arrow lines
                    // up with the chip text inside the top-aligned FlowRow line.
                    Text("→", color = arrowColor,
                        modifier = Modifier.padding(top = 2.dp),
                        style = AppTheme.type.caption.copy(fontSize = fontSize))
                }
            }
        }
    }
}

@Composable
private fun ChainItem(
    row: SegmentChainRow,
    onPlate: Boolean,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
) {
    val s = LocalStrings.current
    val colors = AppTheme.colors
    // "60м · 30 000" — пробелы в сумме заменяются неразрывными, чтобы
    // сумма не разрывалась при переносе строки.
    val money = formatMoney(row.charge).replace(' ', '\u00a0')
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The current chip is drawn inverted. Off a plate, the theme text color becomes the
        // background with onButton text on it. On a plate, the background is the near-opaque plate
        // foreground with dark text.
        val chipBg =
            if (row.current) {
                if (onPlate) AppColors.Plate.onPlate.copy(alpha = 0.92f) else colors.text
            } else {
                if (onPlate) AppColors.Plate.chip else colors.surface2
            }
        val chipFg =
            if (row.current) {
                if (onPlate) AppColors.Dark.bg else colors.onButton
            } else {
                if (onPlate) AppColors.Plate.onPlate else colors.text
            }
        Text(
            row.name,
            style = AppTheme.type.caption.copy(fontSize = fontSize, fontWeight = FontWeight.Bold),
            color = chipFg,
            maxLines = 1,
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(chipBg)
                .padding(horizontal = 6.dp, vertical = 2.dp),
        )
        // Integer division truncates to whole minutes, so 899 seconds shows as 14 minutes. This
        // text may wrap to two lines and is ellipsized after that, while the name chip stays on
        // one line.
        Text(
            "${formatDurationShort(row.seconds / 60, s)} · $money",
            style = AppTheme.type.mono.copy(fontSize = fontSize),
            color = if (onPlate) AppColors.Plate.onPlate.copy(alpha = 0.92f) else colors.text2,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
    }
}
