package uz.clubtime.presentation.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Money field shows `120 000` while the raw value stays the plain number: a numeric input
 *  with more than three integer digits gets space (a regular space, not non-breaking)
 *  thousand separators in its integer part; a typed `.X` fraction stays as-is. */
internal object ThousandsTransformation : VisualTransformation {
  override fun filter(text: AnnotatedString): TransformedText {
    val raw = text.text
    val intPart = raw.substringBefore('.')
    val formattable =
      intPart.length > 3 && intPart.all(Char::isDigit) && raw.drop(intPart.length + 1).all(Char::isDigit)
    // Anything else, such as a sign, a second dot or a short number, is shown unchanged with
    // identity offsets.
    if (!formattable) return TransformedText(text, OffsetMapping.Identity)
    // Both tables carry one extra end slot, so the offset after the last character also maps.
    val rawToT = IntArray(raw.length + 1)
    val tToRaw = ArrayList<Int>(raw.length + intPart.length / 3 + 1)
    val out = buildString {
      raw.forEachIndexed { i, c ->
        rawToT[i] = length
        tToRaw += i
        append(c)
        // For `12345`, i=1 has three digits to its right, so a space follows it, giving `12 345`.
        val rightSide = intPart.length - 1 - i // digits right of this position
        if (i < intPart.length && rightSide > 0 && rightSide % 3 == 0) {
          // A cursor placed just after an inserted space maps to the raw position after the
          // preceding digit.
          tToRaw += i + 1
          append(' ')
        }
      }
    }
    rawToT[raw.length] = out.length
    tToRaw += raw.length
    val mapping =
      object : OffsetMapping {
        // Offsets are clamped so that out-of-range positions during editing never index past the
        // tables.
        override fun originalToTransformed(offset: Int) = rawToT[offset.coerceIn(0, raw.length)]

        override fun transformedToOriginal(offset: Int) = tToRaw[offset.coerceIn(0, out.length)]
      }
    return TransformedText(AnnotatedString(out), mapping)
  }
}
