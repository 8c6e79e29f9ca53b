package uz.clubtime.core.print

/** Which printer-control language the device speaks. */
enum class PrinterLanguage {
    /**
     * Receipt command stream built by toEscPos.
     */
    ESC_POS,
    TSPL,
}
