package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatMoney
import uz.clubtime.presentation.feature.reports.ReportsViewModel

@Composable
private fun DeskMoneyStrip(
    onOpenReports: () -> Unit,
    reports: ReportsViewModel = koinViewModel(),
) {
    val s = localStrings.current
    val c = AppTheme.colors
    // Reads ReportsViewModel state with lifecycle awareness, so the strip recomposes with new
    // shift figures only while the screen is at least started.
    val d = reports.state.collectAsStateWithLifecycle().value.shiftData
    val shape = RoundedCornerShape(13.dp)
    // Modifier order matters: clip comes before background and clickable so the fill and the click
    // ripple stay inside the rounded shape, and padding comes last so the whole padded area is
    // clickable.
    Row(
        modifier = Modifier
            .clip(shape)
            .background(c.surface)
            .border(1.dp, c.hairline1, shape)
            .clickable(onClick = onOpenReports)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Recorded total, live estimate, and cash on hand (shown in the "over" color when negative).
        DeskMoneyCell(s.cashRealised, d.recordedTotal, c.text)
        DeskMoneyCell(s.cashExpected, d.liveTotal, c.approaching)
        // Cash on hand can go below zero, so its color switches to over for any value under 0;
        // zero and positive values use free.
        DeskMoneyCell(
            s.cashOnHand,
            d.cashLeft,
            if (d.cashLeft < 0) c.over else c.free,
        )
    }
}

@Composable
private fun DeskMoneyCell(label: String, value: Long, valueColor: Color) {
    Column(horizontalAlignment = Alignment.Start) {
        // maxLines = 1 keeps each label and amount on a single row, so the strip height stays
        // fixed.
        Text(
            label,
            color = AppTheme.colors.muted,
            maxLines = 1,
            style = AppTheme.type.microLabel.copy(letterSpacing = 0.6.sp),
        )
        Text(
            formatMoney(value),
            color = valueColor,
            maxLines = 1,
            style = AppTheme.type.mono.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold),
        )
    }
}
