package uz.clubtime.core.print

// Desktop always emits ESC/POS text commands, whatever the language.
fun toPrintBytes(receipt: RenderedReceipt, language: PrinterLanguage): ByteArray =
    receipt.toEscPos()
