package uz.clubtime.presentation.feature.reports

import uz.clubtime.domain.model.ReportRange

/** Oraliq, davr va limitni bitta `Triple` ga jamlaydi. */
internal fun receiptRowsWindow(r: ReportRange, c: ReportSpan, lim: Long): Triple<ReportRange, ReportSpan, Long> =
    Triple(r, c, lim)
