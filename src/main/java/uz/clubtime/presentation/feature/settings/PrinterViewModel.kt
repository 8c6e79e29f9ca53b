/*
 * Keeps the receipt printer settings, seeded from AppPreferences at construction. Each change is
 * written to the preferences before state is updated, so a new instance starts from the last saved
 * values. Selecting and forgetting a printer both go through choose, which also clears the last
 * test outcome. A test print runs on viewModelScope and sends the event's raw bytes to the bridge
 * at the selected address.
 */
package uz.clubtime.presentation.feature.settings

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.print.PrinterBridge
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.presentation.mvi.MviViewModel

/**
 * Receipt printer settings: the chosen printer, its language, the receipt template and a test
 * print, kept in [AppPreferences] for the receipt printed at checkout. A test print needs a
 * selected printer; the bridge's answer decides PRINTED or FAILED.
 */
class PrinterViewModel(
    private val prefs: AppPreferences,
    @Suppress("unused") api: TimeClubApi,
    private val printer: PrinterBridge,
) : MviViewModel<PrinterState, PrinterEvent>(
    PrinterState(prefs.printerName, prefs.printerAddress, prefs.printerLanguage, prefs.receiptTemplate),
) {

    override fun onEvent(event: PrinterEvent) {
        when (event) {
            is PrinterEvent.SelectPrinter -> choose(event.name, event.address)
            PrinterEvent.ForgetPrinter -> choose(null, null)
            is PrinterEvent.SetLanguage -> { prefs.printerLanguage = event.language; setState { copy(language = event.language) } }
            is PrinterEvent.UpdateTemplate -> { prefs.receiptTemplate = event.template; setState { copy(template = event.template) } }
            is PrinterEvent.PrintTest -> {
                val address = current.printerAddress
                // A test is ignored when no printer address is set or one is already PRINTING, so
                // only one test runs at a time.
                if (address == null || current.outcome == PrintOutcome.PRINTING) return
                setState { copy(outcome = PrintOutcome.PRINTING) }
                viewModelScope.launch {
                    // A thrown exception and a failed Result both count as failure. getOrElse
                    // turns the throw into Result.failure, so ok is true only for a successful
                    // result.
                    val ok = runCatching { printer.printRaw(address, event.bytes) }.getOrElse { Result.failure(it) }.isSuccess
                    setState { copy(outcome = if (ok) PrintOutcome.PRINTED else PrintOutcome.FAILED) }
                }
            }
        }
    }

    private fun choose(name: String?, address: String?) {
        prefs.printerName = name
        prefs.printerAddress = address
        // The outcome is reset so the result of an earlier test does not show against a newly
        // chosen or forgotten printer.
        setState { copy(printerName = name, printerAddress = address, outcome = null) }
    }
}
