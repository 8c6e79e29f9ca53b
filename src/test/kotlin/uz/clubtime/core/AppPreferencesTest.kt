/*
 * Checks that AppPreferences stores values in its Settings backing rather than only in memory.
 * Each test writes through one instance over a java.util.prefs node, then reads through a fresh
 * instance over the same node, so only persisted values can pass. The first test covers scalars,
 * enums, sets, maps of spec objects and the PIN. The second covers clearing by null or empty
 * input, and the values an untouched node yields.
 */
package uz.clubtime.core

import com.russhwolf.settings.PreferencesSettings
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.core.util.PinKind
import uz.clubtime.core.util.pinHashOf
import uz.clubtime.data.tuya.CountdownSpec
import uz.clubtime.data.tuya.lan.LanInfo
import uz.clubtime.domain.model.TuyaLinkStatus

/** What is written survives into a new instance over the same preferences node. */
class AppPreferencesTest {
    /**
     * The node name carries System.nanoTime, so each test class instance gets its own node and
     * never reads another run's values; cleanUp removes the node after each test.
     */
    private val node = Preferences.userRoot().node("uz.clubtime.test-${System.nanoTime()}")
    private fun reopen() = AppPreferences(PreferencesSettings(node))

    @AfterTest
    fun cleanUp() = node.removeNode()

    @Test
    fun keepsValuesAcrossInstances() {
        val first = reopen()
        // Read before any write. The later assertion requires the reopened instance to return the
        // same id, so the id must not be regenerated per instance.
        val deviceId = first.deviceId
        first.token = "t1"
        first.username = "Ali"
        first.language = AppLanguage.RU
        first.theme = ThemeMode.LIGHT
        first.workShiftStartedAt = 1_767_000_000L
        first.autoOffKeys = setOf("s1:10", "s2:20")
        first.setTuyaCountdownSpecs(mapOf("dev1" to CountdownSpec("countdown_1", 9, 86_400)))
        first.tuyaLanInfo = mapOf("dev1" to LanInfo("192.168.1.5", "3.5", 42L))
        first.setTuyaLink(TuyaLinkStatus("ok", region = "eu", deviceCount = 2))
        first.setShiftStockPin("1234")

        val again = reopen()
        assertEquals(deviceId, again.deviceId)
        assertEquals("t1", again.token)
        assertEquals("Ali", again.getUserName())
        assertEquals(AppLanguage.RU, again.language)
        assertEquals(ThemeMode.LIGHT, again.theme)
        assertEquals(1_767_000_000L, again.workShiftStartedAt)
        assertEquals(setOf("s1:10", "s2:20"), again.autoOffKeys)
        assertEquals(CountdownSpec("countdown_1", 9, 86_400), again.tuyaCountdownSpecs["dev1"])
        assertEquals("192.168.1.5", again.tuyaLanInfo["dev1"]?.ip)
        assertEquals(2, again.tuyaLink?.deviceCount)
        // The stored value equals pinHashOf for PinKind.STOCK, so the PIN is kept as that hash and
        // not as the entered digits.
        assertEquals(pinHashOf(PinKind.STOCK, "1234"), again.stockPinHash)
    }

    @Test
    fun clearingRemovesAndDefaultsApply() {
        val first = reopen()
        first.refreshToken = "r1"
        first.refreshToken = null
        // These are the clearing cases: an empty PIN and a null link must leave the reopened
        // instance with an empty hash and no link.
        first.setShiftStockPin("")
        first.setTuyaLink(null)

        val again = reopen()
        assertNull(again.refreshToken)
        assertEquals("", again.stockPinHash)
        assertNull(again.tuyaLink)
        // tuyaLanMode and tuyaSwitchCodes are never written here, so these two checks read their
        // defaults.
        assertEquals("auto", again.tuyaLanMode)
        assertEquals(emptyMap(), again.tuyaSwitchCodes)
    }
}
