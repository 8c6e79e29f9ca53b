package uz.clubtime.core.print

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Desktop printers are USB (`usb:VID:PID`) over libusb; there is no Bluetooth, and USB needs no radio, so it is always ready. */
class DesktopPrinterBridge : PrinterBridge {
    override val supported = true
    override fun isBluetoothOn(): Boolean = true
    override fun openBluetoothSettings() {}
    /**
     * Bonded and discovered printers are the same list: whatever USB printers are attached now.
     */
    override fun bondedPrinters(): List<PrinterDevice> = UsbDirectPrinters.list()

    /** Lists the attached USB printers at once; nothing to cancel. */
    override fun startDiscovery(onFound: (PrinterDevice) -> Unit, onDone: () -> Unit): () -> Unit {
        UsbDirectPrinters.list().forEach(onFound)
        onDone()
        return {}
    }

    override fun pair(address: String) {}

    /**
     * Anything but a usb address, such as a Bluetooth MAC, fails at once; the USB write blocks, so
     * it runs on IO.
     */
    override suspend fun printRaw(address: String, bytes: ByteArray): Result<Unit> =
        if (!address.startsWith(UsbDirectPrinters.PREFIX)) {
            Result.failure(IllegalArgumentException("not a USB printer: $address"))
        } else withContext(Dispatchers.IO) { UsbDirectPrinters.print(address, bytes) }
}
