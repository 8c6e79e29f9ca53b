/*
 * Shows raw digits as DD.MM.YYYY without changing the stored text: filter adds dots after the
 * second and fourth characters, and the offset mapping moves the cursor across those dots.
 */
package uz.clubtime.desktop

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Date mask — shows typed digits as `DD.MM.YYYY` by inserting dots after the day and month. */
internal object DateDotsTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val d = text.text
        val out = buildString {
            d.forEachIndexed { i, c ->
                append(c)
                // No dot is added after the final character, so "12" shows as "12" and "1203"
                // shows as "12.03".
                if ((i == 1 || i == 3) && i != d.lastIndex) append('.')
            }
        }
        val map = object : OffsetMapping {
            // For "12032", shown as "12.03.2", offset 5 maps to 5+1+1 = 7.
            override fun originalToTransformed(offset: Int): Int =
                (offset + (if (offset > 2) 1 else 0) + (if (offset > 4) 1 else 0)).coerceIn(0, out.length)
            // Transformed offset 6, just after the second dot, maps back to original offset 4.
            override fun transformedToOriginal(offset: Int): Int =
                (offset - (if (offset > 2) 1 else 0) - (if (offset > 5) 1 else 0)).coerceIn(0, d.length)
        }
        return TransformedText(AnnotatedString(out), map)
    }
}
