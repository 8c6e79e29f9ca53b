/*
 * Checks the money helpers on amounts held as Long minor units, where the Int argument is the
 * number of decimal places. formatMoney groups thousands with spaces, and parseMoney reads typed
 * text back to minor units or null. sanitizeMoneyInput filters keystrokes as they are typed, and
 * toMoneyInput prefills an editor so that parseMoney restores the same amount.
 */
package uz.clubtime.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import uz.clubtime.core.util.formatMoney
import uz.clubtime.core.util.parseMoney
import uz.clubtime.core.util.sanitizeMoneyInput
import uz.clubtime.core.util.toMoneyInput

class MoneyFormatTest {
    @Test
    fun formatsGroupedMinorUnits() {
        assertEquals("1 254 000", 1_254_000L.formatMoney(0))
        assertEquals("1 254.05", 125_405L.formatMoney(2))
        assertEquals("-999", (-999L).formatMoney(0))
        assertEquals("0.00", 0L.formatMoney(2))
    }

    @Test
    fun parsesEnteredAmounts() {
        // Surrounding and grouping spaces are dropped and the comma acts as the decimal point. The
        // single fractional digit 5 means 50 minor units, so the result is 125 000 plus 50.
        assertEquals(125_050L, parseMoney(" 1 250,5 ", 2))
        assertEquals(123L, parseMoney("1.239", 2)) // extra digits are cut, not rounded
        assertEquals(50L, parseMoney(".5", 2))
        assertEquals(3000L, parseMoney("3000.75", 0)) // whole units only at 0 decimals
        assertNull(parseMoney("12a", 2))
        assertNull(parseMoney("-5", 0))
        assertNull(parseMoney(" ", 0))
    }

    @Test
    fun inputFilterAndPrefillRoundTrip() {
        assertEquals("12.34", sanitizeMoneyInput("1a2,3.45", 2))
        assertEquals("12.", sanitizeMoneyInput("12.", 2))
        assertEquals("1234", sanitizeMoneyInput("12.34", 0))
        assertEquals("120.50", 12_050L.toMoneyInput(2))
        assertEquals("120", 12_000L.toMoneyInput(2))
        assertEquals(12_050L, parseMoney(12_050L.toMoneyInput(2), 2))
    }
}
