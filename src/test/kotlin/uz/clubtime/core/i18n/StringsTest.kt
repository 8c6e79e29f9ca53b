/*
 * Checks the per-language catalogues returned by stringsFor. Every AppLanguage must give its own
 * text, the count functions must embed their numbers, and the Russian and English catalogues must
 * pick their word forms by count.
 */
package uz.clubtime.core.i18n

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class StringsTest {
    @Test
    fun eachLanguageGivesItsOwnCatalogueText() {
        val texts = AppLanguage.entries.map { stringsFor(it).cancel }
        assertEquals(AppLanguage.entries.size, texts.toSet().size, "texts: $texts")
        assertEquals("Bekor qilish", stringsFor(AppLanguage.UZ).cancel)
        assertEquals("Отмена", stringsFor(AppLanguage.RU).cancel)
        assertEquals("Cancel", stringsFor(AppLanguage.EN).cancel)
    }

    @Test
    fun countFunctionsPutTheirArgumentIntoTheText() {
        for (lang in AppLanguage.entries) {
            val s = stringsFor(lang)
            // The numbers 17, 23, 29, 31 and 37 are all distinct, so each check can only be
            // satisfied by its own argument. syncSent is checked for both of its arguments.
            val cases = listOf(
                "17" to s.reservationCount(17), "23" to s.syncPending(23L),
                "29" to s.planDays(29), "37" to s.syncSent(31, 37), "31" to s.syncSent(31, 37),
            )
            for ((n, text) in cases) assertTrue(n in text, "$lang: $text")
        }
    }

    @Test
    fun pluralFormsFollowTheCount() {
        val ru = stringsFor(AppLanguage.RU)
        // 11 takes the many form even though it ends in 1, while 21 goes back to the singular
        // form.
        assertEquals(listOf("1 бронь", "3 брони", "11 броней", "21 бронь"), listOf(1, 3, 11, 21).map(ru::reservationCount))
        val en = stringsFor(AppLanguage.EN)
        assertEquals(listOf("1 day", "2 days"), listOf(1, 2).map(en::planDays))
    }
}
