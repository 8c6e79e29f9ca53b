package uz.clubtime.presentation.feature.settings

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.print.PrinterBridge
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.presentation.mvi.MviViewModel

/**
 * Receipt printer settings: the chosen printer, its language, the receipt template and a test
 * print. A test print needs a selected printer; the bridge's answer decides PRINTED or FAILED.
 */
class PrinterViewModel(
    @Suppress("unused") prefs: AppPreferences,
    @Suppress("unused") api: TimeClubApi,
    private val printer: PrinterBridge,
) : MviViewModel<PrinterState, PrinterEvent>(PrinterState()) {

    override fun onEvent(event: PrinterEvent) {
        when (event) {
            is PrinterEvent.SelectPrinter -> setState { copy(printerName = event.name, printerAddress = event.address, outcome = null) }
            PrinterEvent.ForgetPrinter -> setState { copy(printerName = null, printerAddress = null, outcome = null) }
            is PrinterEvent.SetLanguage -> setState { copy(language = event.language) }
            is PrinterEvent.UpdateTemplate -> setState { copy(template = event.template) }
            is PrinterEvent.PrintTest -> {
                val address = current.printerAddress
                if (address == null || current.outcome == PrintOutcome.PRINTING) return
                setState { copy(outcome = PrintOutcome.PRINTING) }
                viewModelScope.launch {
                    val ok = runCatching { printer.printRaw(address, event.bytes) }.getOrElse { Result.failure(it) }.isSuccess
                    setState { copy(outcome = if (ok) PrintOutcome.PRINTED else PrintOutcome.FAILED) }
                }
            }
        }
    }
}
