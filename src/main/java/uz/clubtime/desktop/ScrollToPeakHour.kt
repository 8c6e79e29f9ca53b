/*
 * Animates horizontal scrolling so the peak-hour column is centred in the viewport.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import uz.clubtime.presentation.feature.reports.ReportData

/**
 * Pik soat ustunini viewport markaziga scroll qilish.
 * colW va viewportW — dp qiymatlari.
 */
internal suspend fun scrollToPeakHour(
    d: ReportData,
    chartDensity: Density,
    hScroll: ScrollState,
    colW: Float,
    viewportW: Float
) {
    // A negative peakHour means there is nothing to centre.
    if (d.peakHour < 0) return
    val gap = 5f
    // For example, colW 40, peakHour 10 and viewportW 200 give 450 - 100 + 20 = 370 dp.
    val x = with(chartDensity) {
        ((colW + gap) * d.peakHour - viewportW / 2 + colW / 2).dp.roundToPx()
    }
    val targetScroll = x.coerceAtLeast(0)
    hScroll.animateScrollTo(targetScroll)
}
