/*
 * Implements PrinterBridge with no printer support: Bluetooth reads as off, no printers are
 * listed, and printing always fails.
 */
package uz.clubtime.core.print

class NoopPrinterBridge : PrinterBridge {
    override val supported = false
    override fun isBluetoothOn(): Boolean = false
    override fun bondedPrinters(): List<PrinterDevice> = emptyList()
    override fun openBluetoothSettings() {}
    override fun startDiscovery(onFound: (PrinterDevice) -> Unit, onDone: () -> Unit): () -> Unit {
        // Ends discovery at once by calling onDone; the returned cancel function does nothing.
        onDone()
        return {}
    }
    override fun pair(address: String) {}
    override suspend fun printRaw(
        address: String,
        bytes: ByteArray
    ): Result<Unit> =
        Result.failure(UnsupportedOperationException("Printer not supported on this platform"))
}
