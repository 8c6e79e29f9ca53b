package uz.clubtime.core.print

/**
 * Platform access to Bluetooth receipt printers.
 */
interface PrinterBridge {
    val supported: Boolean
    /**
     * Label mode is off unless a platform overrides it.
     */
    val supportsLabelMode: Boolean get() = false
    fun isBluetoothOn(): Boolean
    fun openBluetoothSettings()

    /** Already-paired printers. */
    fun bondedPrinters(): List<PrinterDevice>

    /** Discover new printers nearby; calls [onFound] and [onDone]. */
    fun startDiscovery(onFound: (PrinterDevice) -> Unit, onDone: () -> Unit): () -> Unit

    /** Pair with a discovered printer. */
    fun pair(address: String)

    /** Send raw printer-command bytes to the printer at [address]. */
    suspend fun printRaw(
        address: String,
        bytes: ByteArray,
    ): Result<Unit>
}
