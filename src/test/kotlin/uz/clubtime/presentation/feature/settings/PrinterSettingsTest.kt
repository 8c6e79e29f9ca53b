/*
 * Checks that PrinterViewModel keeps its printer choice, language and receipt template in
 * AppPreferences, by building a second view model on the same preferences and comparing its
 * initial state. It also checks that a test print through NoopPrinterBridge ends in FAILED. No
 * server is started; tearDown closes the plain HTTP client and removes the preferences node.
 */
package uz.clubtime.presentation.feature.settings

import com.russhwolf.settings.PreferencesSettings
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import java.util.UUID
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.print.NoopPrinterBridge
import uz.clubtime.core.print.PrinterLanguage
import uz.clubtime.core.print.QrKind
import uz.clubtime.core.print.ReceiptTemplate
import uz.clubtime.data.remote.api.TimeClubApi

/** The receipt printer settings through [PrinterViewModel]. */
class PrinterSettingsTest {
    private val node = Preferences.userRoot().node("clubtime-printer-test-${UUID.randomUUID()}")
    /**
     * TestMain.install runs as the preferences are created, before any view model is built.
     */
    private val prefs = AppPreferences(PreferencesSettings(node)).also { uz.clubtime.presentation.TestMain.install() }
    private val client = HttpClient(Java)

    /**
     * Each call builds a new view model over the same prefs, so the second one can only show what
     * the first one persisted.
     */
    private fun open() = PrinterViewModel(prefs, TimeClubApi(client), NoopPrinterBridge())

    @AfterTest
    fun tearDown() { client.close(); node.removeNode() }

    @Test
    fun theChosenPrinterAndTemplateAreKeptAndATestPrintReportsTheBridge() = runBlocking {
        val template = ReceiptTemplate(headerText = "Club", paperMm = 80, qrKind = QrKind.TELEGRAM, qrHandle = "club")
        open().apply {
            onEvent(PrinterEvent.SelectPrinter("POS-80", "usb:0416:5011"))
            onEvent(PrinterEvent.SetLanguage(PrinterLanguage.TSPL))
            onEvent(PrinterEvent.UpdateTemplate(template))
        }

        val vm = open()
        // The fresh view model's state must equal the printer name, address, language and template
        // chosen above.
        assertEquals(PrinterState("POS-80", "usb:0416:5011", PrinterLanguage.TSPL, template), vm.state.value)

        // No printer is attached on this platform: the bridge refuses and the test print fails.
        vm.onEvent(PrinterEvent.PrintTest(byteArrayOf(0x1B, 0x40)))
        // Waits up to 5 s for the outcome to leave PRINTING, then expects FAILED.
        assertEquals(PrintOutcome.FAILED, withTimeout(5_000) { vm.state.first { it.outcome != PrintOutcome.PRINTING } }.outcome)
    }
}
