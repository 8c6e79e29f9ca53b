/*
 * Checks two rules against real preferences kept in a fresh java.util.prefs node, named by the
 * current nanosecond time and removed after each test. FeedbackPromptRule decides from today's
 * date string and the last shown one whether to prompt. registerPinFailure, canSubmitPin and
 * clearPinAttempts keep the PIN failure count and lock time in AppPreferences and copy the lock
 * into Compose state.
 */
package uz.clubtime.presentation.components

import androidx.compose.runtime.mutableStateOf
import com.russhwolf.settings.PreferencesSettings
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import uz.clubtime.core.prefs.AppPreferences

/** The feedback prompt rule and the PIN lock-out counter that the prompt and PIN gates rest on. */
class ComponentRulesTest {
    private val node = Preferences.userRoot().node("uz.clubtime.test-${System.nanoTime()}")
    private val prefs = AppPreferences(PreferencesSettings(node)).also { uz.clubtime.core.util.ServerClock.attach(it) }

    @AfterTest
    fun cleanUp() = node.removeNode()

    @Test
    fun feedbackPromptShowsOncePerDayUntilTurnedOff() {
        assertTrue(FeedbackPromptRule.shouldShow("2026-12-12", null, off = false))
        assertTrue(FeedbackPromptRule.shouldShow("2026-12-12", "2026-12-11", off = false))
        assertFalse(FeedbackPromptRule.shouldShow("2026-12-12", "2026-12-12", off = false))
        assertFalse(FeedbackPromptRule.shouldShow("2026-12-12", "2026-12-11", off = true))
        assertFalse(FeedbackPromptRule.offerOptOut(FeedbackPromptRule.OPT_OUT_AFTER_DAYS - 1))
        assertTrue(FeedbackPromptRule.offerOptOut(FeedbackPromptRule.OPT_OUT_AFTER_DAYS))
    }

    @Test
    fun everyFifthWrongPinLocksLongerAndARightPinClearsTheCount() {
        val lockedUntil = mutableStateOf(0L)
        val nowMs = mutableStateOf(0L)
        // The first four failures are only counted; no lock is set yet.
        repeat(4) { registerPinFailure(prefs, lockedUntil, nowMs) }
        assertEquals(4, prefs.pinFails)
        assertEquals(0L, lockedUntil.value)

        // The fifth failure sets a lock of about 30 seconds, saved in prefs and copied into
        // lockedUntil; the range leaves up to a second of slack.
        registerPinFailure(prefs, lockedUntil, nowMs)
        assertEquals(prefs.pinLockedUntilMs, lockedUntil.value)
        assertTrue(lockedUntil.value - nowMs.value in 29_000L..30_000L)
        assertFalse(canSubmitPin(pinLength = 4, waitSec = 30))

        // Five more failures bring the count to ten, and the lock doubles to about 60 seconds.
        repeat(5) { registerPinFailure(prefs, lockedUntil, nowMs) }
        assertTrue(lockedUntil.value - nowMs.value in 59_000L..60_000L)

        clearPinAttempts(prefs, lockedUntil)
        assertEquals(0, prefs.pinFails)
        assertEquals(0L, prefs.pinLockedUntilMs)
        assertEquals(0L, lockedUntil.value)
        assertTrue(canSubmitPin(pinLength = 4, waitSec = 0))
    }
}
