package uz.clubtime.presentation.feature.settings

import uz.clubtime.core.print.PrinterLanguage
import uz.clubtime.core.print.ReceiptTemplate

/** Selected receipt printer, its command language, the receipt layout and the last test print. */
data class PrinterState(
    val printerName: String? = null,
    val printerAddress: String? = null,
    val language: PrinterLanguage = PrinterLanguage.ESC_POS,
    val template: ReceiptTemplate = ReceiptTemplate(),
    val outcome: PrintOutcome? = null,
)
