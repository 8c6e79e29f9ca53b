/*
 * Renders a ReceiptTemplate over sampleReceiptData with the English strings, then turns the result
 * into ESC/POS bytes. The helpers read bytes as ISO-8859-1 so that each byte maps to one char,
 * which lets control sequences and printed text be searched the same way. One test checks
 * trimming, the QR URL, the 80 mm width and the job framing; the other checks that switched-off
 * rows and the QR block are absent.
 */
package uz.clubtime.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import uz.clubtime.core.i18n.EnStrings
import uz.clubtime.core.print.QrKind
import uz.clubtime.core.print.ReceiptTemplate
import uz.clubtime.core.print.render
import uz.clubtime.core.print.sampleReceiptData
import uz.clubtime.core.print.toEscPos

/** A receipt template rendered and turned into the ESC/POS job sent to the printer. */
class ReceiptEscPosTest {
    private val data = sampleReceiptData(EnStrings)
    private fun ByteArray.text() = String(this, Charsets.ISO_8859_1)
    /**
     * Builds the wanted byte sequence as a one-char-per-byte string, so a substring search finds
     * it anywhere in the job.
     */
    private fun ByteArray.has(vararg seq: Int) = text().contains(String(ByteArray(seq.size) { seq[it].toByte() }, Charsets.ISO_8859_1))

    @Test
    fun rendersReceiptToEscPos() {
        val template = ReceiptTemplate(
            headerText = "  Arena ", footerLines = listOf("Thanks", " "), contact = "@arena",
            qrKind = QrKind.TELEGRAM, qrHandle = "@arena", paperMm = 80,
        )
        val receipt = template.render(data, EnStrings)
        assertEquals("Arena", receipt.header)
        assertEquals(listOf("Thanks"), receipt.footer)
        assertEquals("https://t.me/arena", receipt.qrUrl)
        // 80 mm paper gives 48 columns, and the separator checked below spans all 48.
        assertEquals(48, receipt.columns)

        val bytes = receipt.toEscPos()
        assertTrue(bytes.has(0x1B, 0x40), "starts with ESC @")
        assertEquals(listOf<Byte>(0x1D, 0x56, 1), bytes.takeLast(3), "ends with a full cut")
        val text = bytes.text()
        assertTrue("ARENA" in text)
        assertTrue("${EnStrings.rcpTotal}: 70 000" in text)
        assertTrue("${EnStrings.rcpBar}: 23 000" in text)
        assertTrue("https://t.me/arena" in text)
        assertTrue(bytes.has(0x1D, 0x28, 0x6B), "QR block")
        assertTrue("-".repeat(48) in text)
    }

    @Test
    fun hiddenRowsTotalAndQrAreLeftOut() {
        val template = ReceiptTemplate(showBar = false, showTotal = false, showDiscount = false)
        val bytes = template.render(data, EnStrings).toEscPos()
        val text = bytes.text()
        assertFalse("${EnStrings.rcpBar}:" in text)
        assertFalse("${EnStrings.rcpTotal}:" in text)
        assertFalse(bytes.has(0x1D, 0x28, 0x6B))
        assertTrue("CLUB" in text) // blank header falls back
        assertTrue("-".repeat(32) in text)
    }
}
