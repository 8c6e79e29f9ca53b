/*
 * Turns a ReceiptTemplate and ReceiptData into a RenderedReceipt: the template's show flags pick
 * label/value rows, pixel sizes are clamped, and segment, rental, lap and contact text are joined
 * into one body string. The extension helpers above then turn the rendered columns and millimetre
 * settings into print geometry at 8 dots per mm. sampleReceiptData supplies fixed values for
 * previews.
 */
package uz.clubtime.core.print

import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.util.formatMoney

/** Қоғоз кенглиги нуқталарда: 48 ва ундан кўп устун — 576, акс ҳолда 384. */
fun RenderedReceipt.widthDots(): Int = if (columns >= 48) 576 else 384

/** Чап офсет нуқталарда (1 мм = 8 нуқта), 0..10 мм, 8 га каррали. */
fun RenderedReceipt.leftOffsetDots(): Int = (leftOffsetMm.coerceIn(0, 10) * 8) / 8 * 8

/** Матн учун ишлатиладиган кенглик (W − чап офсет). */
fun RenderedReceipt.printableDots(): Int = widthDots() - leftOffsetDots()

/** Охиридаги бўш қоғоз: мм * 8, 8..255 нуқта. */
fun RenderedReceipt.tailFeedDots(): Int = (tailFeedMm.coerceIn(5, 40) * 8).coerceIn(8, 255)

private fun money(v: Long) = formatMoney(v)

/**
 * Bar and discount rows need both their flag and an amount above zero, so barTotal 0 with showBar
 * true gives no bar row.
 */
fun ReceiptTemplate.render(data: ReceiptData, s: Strings): RenderedReceipt {
    val rows = buildList {
        if (showStation) add(s.rcpStation to data.stationName)
        if (showStartTime) add(s.rcpStart to data.startClock)
        if (showEndTime) add(s.rcpEnd to data.endClock)
        if (showDuration) add(s.rcpDuration to data.durationText)
        if (showGameCost) add(s.rcpGameCost to money(data.gameCost))
        if (showBar && data.barTotal > 0) add(s.rcpBar to money(data.barTotal))
        // Ижара қатори шаблон созламасидан қатъи назар, сумма бўлса чиқади
        if (data.rentalTotal > 0) add(s.rentalTitle to money(data.rentalTotal))
        if (showDiscount && data.discount > 0) add(s.rcpDiscount to money(data.discount))
        if (showPayMethod) add(s.rcpPay to data.payLabel)
    }
    // Footer lines are trimmed and any that end up empty are dropped.
    val footer = footerLines.map { it.trim() }.filter { it.isNotEmpty() }
    val header = headerText.trim().ifBlank { "CLUB" }
    // Out-of-range sizes snap to the nearest bound: headerPx 70 becomes 56, and rowPx 10 becomes
    // 18.
    val head = headerPx.coerceIn(20, 56)
    val row = rowPx.coerceIn(18, 40)
    val total = totalPx.coerceIn(20, 48)
    val qr = qrPx.coerceIn(100, 350)
    // Тана: аввал ўтказиш сегментлари, кейин ижара, кейин айланишлар, охирида контакт; бўлимлар орасида бўш қатор.
    val body = buildString {
        if (data.segmentLines.isNotEmpty()) {
            append(s.transferSegments).append('\n')
            for (line in data.segmentLines) append(line).append('\n')
        }
        if (data.rentalLines.isNotEmpty()) {
            // A blank separator line is added only when something is already written, so the body
            // never starts with an empty line.
            if (isNotEmpty()) append('\n')
            append(s.rentalTitle).append('\n')
            for (r in data.rentalLines) append(r).append('\n')
        }
        if (data.lapLines.isNotEmpty()) {
            if (isNotEmpty()) append('\n')
            append(s.lapTitle).append('\n')
            for (r in data.lapLines) append(r).append('\n')
        }
        val c = contact.trim()
        if (c.isNotEmpty()) {
            if (isNotEmpty()) append('\n')
            // The contact is appended without a newline, and the trimEnd after the builder removes
            // the last section's trailing '\n'.
            append(c)
        }
    }.trimEnd()
    // When showTotal is off, total is null.
    val totalLine = if (showTotal) s.rcpTotal to money(data.total) else null
    // The feed and offset values are stored already clamped, so widthDots and the other dot
    // helpers always get 5..40 and 0..10 mm. dateLine is always null here.
    return RenderedReceipt(
        header = header,
        headerPx = head,
        rowPx = row,
        totalPx = total,
        qrPx = qr,
        dateLine = null,
        rows = rows,
        extra = body,
        total = totalLine,
        footer = footer,
        qrUrl = qrUrl(),
        qrCaption = qrCaption.trim(),
        columns = columns(),
        tailFeedMm = tailFeedMm.coerceIn(5, 40),
        leftOffsetMm = leftOffsetMm.coerceIn(0, 10)
    )
}

/** Созлаш ва олдиндан кўриш учун намуна маълумот. */
fun sampleReceiptData(s: Strings) = ReceiptData(
    stationName = "2-${s.rcpStation}",
    startClock = "18:20",
    endClock = "20:05",
    durationText = "1 ${s.unitHour} 45 ${s.minutesShort}",
    gameCost = 52_000,
    barTotal = 23_000,
    discount = 5_000,
    total = 70_000,
    payLabel = s.payCash,
    dateText = "21.07.2026",
    rentalTotal = 0,
    rentalLines = emptyList()
)
