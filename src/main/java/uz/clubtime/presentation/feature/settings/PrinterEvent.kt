/*
 * Printer setting actions: pick or forget a printer, set the language, edit the receipt template,
 * or send a test print.
 */
package uz.clubtime.presentation.feature.settings

import java.util.Arrays

import uz.clubtime.core.print.PrinterLanguage
import uz.clubtime.core.print.ReceiptTemplate

sealed interface PrinterEvent {
    data class SelectPrinter(val name: String, val address: String) : PrinterEvent
    data object ForgetPrinter : PrinterEvent
    data class SetLanguage(val language: PrinterLanguage) : PrinterEvent
    data class UpdateTemplate(val template: ReceiptTemplate) : PrinterEvent

    /** Sends the raw [bytes] as a test print. */
    data class PrintTest(val bytes: ByteArray) : PrinterEvent {
        /**
         * Two test prints with equal bytes still count as different events.
         */
        override fun equals(other: Any?): Boolean = this === other

        /**
         * The content hash stays consistent, since only identical instances are equal.
         */
        override fun hashCode(): Int = Arrays.hashCode(bytes)
    }
}
