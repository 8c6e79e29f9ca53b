package uz.clubtime.core.print

/** Dots per text line (1/8" line-feed unit). */
private const val LINE_DOTS = 24

/**
 * Encode a [RenderedReceipt] as an ESC/POS byte stream made of text commands:
 * header, rows, total, extra text, footer, an optional QR code, a tail feed
 * with a dashed tear line, and a full cut.
 */
fun RenderedReceipt.toEscPos(): ByteArray {
    // Pixel sizes round to the nearest multiple of 24, so 60px gives 3; header is capped at 4x,
    // rows at 2x, total at 3x.
    val headerScale = (headerPx / 24f + .5f).toInt().coerceIn(1, 4)
    val rowScale = (rowPx / 24f + .5f).toInt().coerceIn(1, 2)
    val totalScale = (totalPx / 24f + .5f).toInt().coerceIn(1, 3)
    // Module size per QR dot from 29 pixels per side; 120px gives 4, kept within 3..14.
    val qrModule = (qrPx / 29f + .5f).toInt().coerceIn(3, 14)

    val out = ArrayList<Byte>(512)
    fun raw(vararg b: Int) = b.forEach { out.add(it.toByte()) }
    fun text(str: String) {
        val it = str.iterator()
        while (it.hasNext()) {
            val c = it.nextChar()
            val mapped = when (c) {
                '\u2018', '\u2019', 'ʼ' -> '\''
                '\u201C', '\u201D' -> '"'
                '\u2013', '\u2014' -> '-'
                '\u00A0', '\u2009', '\u202F' -> ' '
                else -> c
            }
            // Anything above code 255 prints as '?'; lower codes go out as one raw byte each, so
            // the printer's code page decides the glyph.
            out.add(if (mapped.code in 0..255) mapped.code.toByte() else '?'.code.toByte())
        }
    }
    fun line(str: String = "") { text(str); raw(0x0A) }

    // ESC @ resets the printer first so no size, bold or alignment state carries over from an
    // earlier job.
    raw(0x1B, 0x40)

    // Left margin and printable area width, matching the renderer's layout.
    val left = leftOffsetDots()
    val printableDots = printableDots()
    // GS L and GS W take 16-bit little-endian dot counts; 384 is sent as 0x80, 0x01.
    raw(0x1D, 0x4C, left and 0xFF, left shr 8 and 0xFF)
    val areaDots = printableDots
    raw(0x1D, 0x57, areaDots and 0xFF, areaDots shr 8 and 0xFF)
    raw(0x1B, 0x61, 1)
    raw(0x1B, 0x45, 1); raw(0x1D, 0x21, escSizeByte(headerScale))
    line(header.uppercase())
    raw(0x1D, 0x21, 0); raw(0x1B, 0x45, 0)
    line()

    raw(0x1B, 0x61, 0)
    // Size is reset after the rows only when it was changed, so each block starts at normal size.
    if (rowScale > 1) raw(0x1D, 0x21, escSizeByte(rowScale))
    rows.forEach { line("${it.first}: ${it.second}") }
    if (rowScale > 1) raw(0x1D, 0x21, 0)

    total?.let { (l, v) ->
        line()
        raw(0x1B, 0x45, 1); raw(0x1D, 0x21, escSizeByte(totalScale))
        line("$l: $v")
        raw(0x1D, 0x21, 0); raw(0x1B, 0x45, 0)
    }
    if (extra.isNotBlank()) {
        line()
        if (rowScale > 1) raw(0x1D, 0x21, escSizeByte(rowScale))
        line(extra)
        if (rowScale > 1) raw(0x1D, 0x21, 0)
    }
    if (footer.isNotEmpty()) {
        line()
        raw(0x1B, 0x61, 1)
        footer.forEach { line(it) }
    }

    // QR block, centered, with an optional caption above it.
    if (qrUrl.isNotBlank()) {
        line()
        line()
        raw(0x1B, 0x61, 1)
        if (qrCaption.isNotBlank()) line(qrCaption)
        appendQr(out, qrUrl, qrModule)
        line()
    }

    raw(0x1B, 0x61, 0)
    // Tail feed turns into whole text lines, at least 2; half are fed before the tear line and the
    // rest after, so 120 dots gives 5 lines, 2 then 3.
    val totalLines = (tailFeedDots() / LINE_DOTS).coerceAtLeast(2)
    val printedLines = (totalLines / 2).coerceAtLeast(1)
    // Spacing is pinned to 24 dots so the line count above matches the feed distance.
    raw(0x1B, 0x33, LINE_DOTS) // line spacing: one text line
    repeat(printedLines) { raw(0x0A) }
    raw(0x1B, 0x61, 1)
    text("-".repeat(columns))
    raw(0x0A)
    raw(0x1B, 0x61, 0)
    repeat(totalLines - printedLines) { raw(0x0A) }
    raw(0x1B, 0x32)     // default line spacing
    raw(0x1D, 0x56, 1)  // full cut
    return out.toByteArray()
}

/** ESC/POS GS ( k model 2 QR code: model · module · error correction · store+print. */
private fun appendQr(out: MutableList<Byte>, data: String, module: Int) {
    fun raw(vararg b: Int) = b.forEach { out.add(it.toByte()) }
    raw(0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 50, 0)                    // model 2
    raw(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, module.coerceIn(1, 16))   // module size
    raw(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 49)                       // error correction M
    // Data is encoded as UTF-8 here, not the one-byte mapping used for text.
    val bytes = data.encodeToByteArray()
    // Stored length counts the data bytes plus the three bytes 0x31, 0x50, 0x30.
    val len = bytes.size + 3
    raw(0x1D, 0x28, 0x6B, len and 0xFF, len shr 8 and 0xFF, 0x31, 0x50, 0x30) // store
    bytes.forEach { out.add(it) }
    raw(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30)                      // print
}

/**
 * GS ! size byte: the same magnification for width (high nibble) and
 * height (low nibble).
 */
private fun escSizeByte(scale: Int): Int {
    // Scale 1 maps to 0x00 and scale 3 to 0x22; values beyond 8 are clamped.
    val s = (scale - 1).coerceIn(0, 7)
    return (s shl 4) or s
}
