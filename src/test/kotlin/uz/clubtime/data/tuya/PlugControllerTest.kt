/*
 * Drives TuyaClient and PlugController against TuyaCloudStub on a free port, which is reached
 * through the clubtime.tuya.base system property. setUp registers one project in region us with an
 * online plug p1 and an offline plug p2. It builds both clients over the same fresh preferences
 * node, so the region and countdown specs that one stores are visible through prefs. The tests
 * cover connecting with region discovery or a bad secret, switching through the cloud, and keeping
 * a plug's countdown in step with the time left.
 */
package uz.clubtime.data.tuya

import com.russhwolf.settings.PreferencesSettings
import io.ktor.client.engine.java.Java
import io.ktor.server.engine.EmbeddedServer
import java.net.ServerSocket
import java.util.UUID
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.tuya.lan.TuyaLanClient
import uz.clubtime.data.tuya.lan.TuyaLanRegistry
import uz.clubtime.stub.tuya.TuyaCloudStub

/** TuyaClient and PlugController against the Tuya cloud stand-in, started per test. */
class PlugControllerTest {
    private val stub = TuyaCloudStub()
    private lateinit var server: EmbeddedServer<*, *>
    private lateinit var node: Preferences
    private lateinit var prefs: AppPreferences
    private lateinit var tuya: TuyaClient
    private lateinit var plugs: PlugController

    @BeforeTest
    fun setUp() {
        val port = ServerSocket(0).use { it.localPort }
        server = stub.start(port)
        System.setProperty("clubtime.tuya.base", "http://127.0.0.1:$port")
        stub.addProject("acc-1", "secret-1", "us")
        stub.addPlug("acc-1", "p1", "Billiard 1")
        stub.addPlug("acc-1", "p2", "PS 2", online = false)
        node = Preferences.userRoot().node("clubtime-tuya-test-${UUID.randomUUID()}")
        prefs = AppPreferences(PreferencesSettings(node)).also { uz.clubtime.core.util.ServerClock.attach(it) }
        tuya = TuyaClient(Java.create(), prefs)
        plugs = PlugController(tuya, TuyaLanClient(), TuyaLanRegistry(prefs), prefs)
    }

    @AfterTest
    fun tearDown() {
        server.stop(0, 0)
        System.clearProperty("clubtime.tuya.base")
        node.removeNode()
    }

    @Test
    fun connectFindsTheRegionAndListsDevices() = runBlocking {
        // With region null, connect finds that the project is in us, returns that region and
        // stores it as prefs.tuyaRegion.
        assertEquals(TuyaResult.Ok(TuyaRegion.US), tuya.connect("acc-1", "secret-1", null))
        assertTrue(tuya.isConfigured())
        assertEquals("us", prefs.tuyaRegion)
        val devices = (tuya.devices() as TuyaResult.Ok).value
        assertEquals(listOf("Billiard 1" to true, "PS 2" to false), devices.map { it.name to it.online })
        assertEquals("switch_1", devices.first().switchCode)
    }

    @Test
    fun wrongSecretIsRefused() = runBlocking {
        // A wrong secret fails with the cloud's message and code, and leaves the client
        // unconfigured.
        assertEquals(TuyaResult.Err("sign invalid (1004)"), tuya.connect("acc-1", "wrong", TuyaRegion.US))
        assertFalse(tuya.isConfigured())
    }

    @Test
    fun switchingGoesThroughTheCloudAndRefreshReadsItBack() = runBlocking {
        tuya.connect("acc-1", "secret-1", TuyaRegion.US)
        val devices = (tuya.devices() as TuyaResult.Ok).value
        assertTrue(plugs.setSwitch("p1", true).ok)
        // The stub's own plug state is checked after the switch, so the switching must reach the
        // cloud.
        assertTrue(stub.plug("p1")!!.on)
        // refreshStates reads the state back from the cloud, so it reflects the switch just made.
        assertEquals(true, plugs.refreshStates(devices).first { it.id == "p1" }.on)
        assertTrue(plugs.setSwitch("p1", false).ok)
        assertEquals(false, plugs.refreshStates(devices).first { it.id == "p1" }.on)
        // An offline plug is refused by the cloud with its own message.
        assertEquals(PlugOutcome(false, "device is offline (2001)"), plugs.setSwitch("p2", true))
    }

    @Test
    fun countdownFollowsTheTimeToTheLimit() = runBlocking {
        tuya.connect("acc-1", "secret-1", TuyaRegion.US)
        tuya.devices()
        // The map holds seconds left per device id. 600 sets p1's countdown to 600, and the
        // countdown spec in use is saved in prefs under p1.
        plugs.syncCountdowns(mapOf("p1" to 600L))
        assertEquals(600, stub.plug("p1")!!.countdown)
        assertEquals(CountdownSpec("countdown_1", 9, 86400), prefs.tuyaCountdownSpecs["p1"])
        // The session is gone (or auto-off turned off): the countdown is cleared.
        plugs.syncCountdowns(emptyMap())
        // An empty map clears the countdown that p1 had, back to 0.
        assertEquals(0, stub.plug("p1")!!.countdown)
    }
}
