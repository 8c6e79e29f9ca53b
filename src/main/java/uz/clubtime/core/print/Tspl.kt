package uz.clubtime.core.print

import kotlin.math.min

/** Rows sent per TSPL BITMAP command. */
private const val BAND_ROWS = 128

/**
 * Builds a single TSPL label job that prints the image as BITMAP bands.
 * `rowDark(y, out)` sets `true` in `out` (imageWidth long) for each dark pixel of row `y`.
 */
fun tsplRasterJob(
    widthDots: Int,
    xOffset: Int,
    imageWidth: Int,
    imageHeight: Int,
    tailDots: Int,
    rowDark: (y: Int, out: BooleanArray) -> Unit,
): ByteArray {
    // Each row is packed MSB-first, 8 pixels per byte; a 100-pixel row takes 13 bytes.
    val wBytes = (imageWidth + 7) / 8
    val out = ArrayList<Byte>(wBytes * imageHeight + 256)

    fun appendLine(line: String) {
        for (c in line) out.add(c.code.toByte())
        out.add('\r'.code.toByte())
        out.add('\n'.code.toByte())
    }

    val widthMm = (widthDots + 7) / 8    // 8 dots per mm, rounded up
    // Label height includes the tail feed; 400 image rows plus 160 tail dots give 70 mm.
    val heightMm = (imageHeight + tailDots + 7) / 8
    appendLine("SIZE $widthMm mm,$heightMm mm")
    appendLine("GAP 0 mm,0 mm")
    appendLine("DIRECTION 0")
    appendLine("REFERENCE 0,0")
    appendLine("SET TEAR ON")
    appendLine("CLS")

    val row = BooleanArray(imageWidth)
    var y0 = 0
    while (y0 < imageHeight) {
        val h = min(BAND_ROWS, imageHeight - y0)
        val header = "BITMAP $xOffset,$y0,$wBytes,$h,0,"
        for (c in header) out.add(c.code.toByte())
        for (y in y0 until y0 + h) {
            // Cleared before every call because rowDark only sets dark pixels and never resets
            // them.
            java.util.Arrays.fill(row, false)
            rowDark(y, row)
            for (bx in 0 until wBytes) {
                var b = 0
                for (bit in 0 until 8) {
                    val x = bx * 8 + bit
                    val dark = x < imageWidth && row[x]
                    // Pixels past imageWidth in the last byte read as not dark, so they pad with
                    // white bits.
                    b = (b shl 1) or (if (dark) 0 else 1)   // bit=1 is white, bit=0 is ink
                }
                out.add(b.toByte())
            }
        }
        // The BITMAP payload is binary, so its line ends only after the raw bytes.
        out.add('\r'.code.toByte())
        out.add('\n'.code.toByte())
        y0 += h
    }

    appendLine("PRINT 1,1")
    return out.toByteArray()
}
