/*
 * Draws an on-screen mock of a printed receipt from a RenderedReceipt, sizing everything so the
 * preview keeps the paper's proportions. The column count picks both a paper width in dp and a
 * printer width in dots, and one scale factor derived from them converts every dot size (header,
 * rows, total, QR) into sp or dp. Sections are stacked in a fixed order: header, rows, optional
 * total, extra line, footer, QR with optional caption, then a decorative cut line. Nothing is
 * stored or remembered except the QR painter, so the output depends only on the receipt passed in.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.alexzhirkevich.qrose.rememberQrCodePainter
import uz.clubtime.core.print.RenderedReceipt

/**
 * Receipt preview drawn from a [RenderedReceipt]: a paper-narrow column with
 * monospace text and the QR code, scaled to the paper width.
 */
@Composable
fun ReceiptPreview(r: RenderedReceipt, modifier: Modifier = Modifier) {
    val paper = Color.White
    val ink = Color(0xFF111111)
    val mono = FontFamily.Monospace
    // Any receipt with 48 or more columns counts as wide paper (300dp); anything narrower, such as
    // 32 or 42 columns, gets 220dp.
    val paperW = if (r.columns >= 48) 300.dp else 220.dp
    // Scale factor from print dots to dp, so text and QR match the paper size.
    val dots = if (r.columns >= 48) 576f else 384f
    // The 28 is the two 14dp horizontal paddings of the paper column, so text spans only the
    // printable width; change both together. Worked numbers: wide gives (300 - 28) / 576 ≈ 0.472
    // dp per dot, narrow gives (220 - 28) / 384 = 0.5.
    val s = (paperW.value - 28f) / dots // dp per dot, minus horizontal padding
    // Turns a dot size into sp with the same factor; being sp, text also follows the system font
    // scale, while the QR size below uses dp and does not. Example: rowPx 24 on narrow paper gives
    // 12sp.
    fun px(p: Int): TextUnit = (p * s).sp

    // Centres the fixed-width paper inside whatever width the caller's modifier provides.
    Box(
        modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .width(paperW)
                .background(paper)
                .padding(horizontal = 14.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Header (bold, centred).
            Text(
                r.header.uppercase(),
                color = ink,
                fontFamily = mono,
                fontWeight = FontWeight.Bold,
                fontSize = px(r.headerPx),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )

            // Rows.
            Spacer(Modifier.height(10.dp))
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                // Each row is destructured into label and value and printed as "label: value";
                // with no rows this column is empty but the spacer above still shows.
                for ((l, v) in r.rows) {
                    Text(
                        "$l: $v",
                        color = ink,
                        fontFamily = mono,
                        fontSize = px(r.rowPx),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            // Total (bold).
            r.total?.let { (l, v) ->
                Spacer(Modifier.height(10.dp))
                // The spacer sits inside let, so a null total leaves no extra gap.
                Text(
                    "$l: $v",
                    color = ink,
                    fontFamily = mono,
                    fontWeight = FontWeight.Bold,
                    fontSize = px(r.totalPx),
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // Extra line.
            if (r.extra.isNotBlank()) {
                // isNotBlank skips an extra line of only whitespace, whereas the footer check uses
                // isNotEmpty, so blank footer lines still take up space.
                Spacer(Modifier.height(12.dp))
                Text(
                    r.extra,
                    color = ink,
                    fontFamily = mono,
                    fontSize = px(r.rowPx),
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                )
            }

            // Footer.
            if (r.footer.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    for (line in r.footer) {
                        Text(
                            line,
                            color = ink,
                            fontFamily = mono,
                            fontSize = px(r.rowPx),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }

            // QR.
            if (r.qrUrl.isNotBlank()) {
                // The whole QR block, caption included, is shown only when the URL is not blank; a
                // caption without a URL is never shown.
                Spacer(Modifier.height(20.dp))
                if (r.qrCaption.isNotBlank()) {
                    Text(
                        r.qrCaption,
                        color = ink,
                        fontFamily = mono,
                        fontSize = px(r.rowPx),
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 6.dp),
                    )
                }
                // Side length is qrPx converted with the same factor, in dp: qrPx 200 on narrow
                // paper gives 100dp. With a null description, accessibility services skip the
                // image.
                Image(
                    painter = rememberQrCodePainter(r.qrUrl),
                    contentDescription = null,
                    modifier = Modifier
                        .size((r.qrPx * s).dp)
                        .background(paper),
                )
            }

            // Cut line.
            Spacer(Modifier.height(14.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                // Fixed 10sp grey text, not scaled by the factor, so the cut line looks the same
                // on both paper widths.
                Text(
                    "✂ - - - - - - - - - - - - -",
                    color = Color(0xFFBBBBBB),
                    fontFamily = mono,
                    fontSize = 10.sp,
                )
            }
        }
    }
}
