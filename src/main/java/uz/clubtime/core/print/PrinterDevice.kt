package uz.clubtime.core.print

/** A printer entry: Bluetooth MAC or `usb:VID:PID` [address]. */
data class PrinterDevice(val name: String, val address: String)

/** Bluetooth permission state and its request action. */
data class BtPermission(val granted: Boolean, val request: () -> Unit)
