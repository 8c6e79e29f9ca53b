/*
 * Finds USB printers through a single lazily created libusb context and sends raw bytes to them
 * over a bulk-OUT endpoint. Both list and print go through withDevices, which fetches the device
 * list, runs a block over it and frees the list afterwards. It returns null when libusb is
 * unavailable. outEndpoint decides whether a device counts as a printer, and print reuses it to
 * choose the interface to claim. Addresses built by list are parsed back by print, so the two
 * formats must stay in step.
 */
package uz.clubtime.core.print

import org.usb4java.BufferUtils
import org.usb4java.ConfigDescriptor
import org.usb4java.Context
import org.usb4java.Device
import org.usb4java.DeviceDescriptor
import org.usb4java.DeviceHandle
import org.usb4java.DeviceList
import org.usb4java.LibUsb

/**
 * Прямая печать на USB-принтеры через libusb (org.usb4java): ищем принтеры по USB-классу 0x07
 * (драйвер WinUSB/libusbK выбирается через Zadig) и шлём ESC/POS прямо на bulk-OUT эндпоинт.
 */
object UsbDirectPrinters {

    /** Адрес вида `usb:VID:PID` (hex). */
    const val PREFIX = "usb:"

    /** POS-принтеры с vendor-specific интерфейсом (класс 0xFF) — распознаём по известным VID. */
    private val POS_VENDORS = setOf(
        0x0416, 0x0483, 0x0525, 0x0FE6, 0x1504, 0x154F, 0x1659, 0x1FC9, 0x20D1,
        0x28E9, 0x6868,
    )
    private const val CLASS_PRINTER = 0x07

    /**
     * Bytes per bulk transfer; a 10000-byte job goes out as 4096, 4096 and 1808.
     */
    private const val CHUNK = 4096
    /**
     * Applies to each bulk transfer separately, not to the whole job.
     */
    private const val TIMEOUT_MS = 5000L

    /** Один контекст libusb на процесс; null, если libusb не инициализировался. */
    private val context: Context? by lazy {
        // Any exception while creating or initialising the context yields null, and lazy caches
        // that null, so initialisation is not retried later.
        runCatching {
            val ctx = Context()
            if (LibUsb.init(ctx) == LibUsb.SUCCESS) ctx else null
        }.getOrNull()
    }

    /** Перечисляет подключённые USB-принтеры (класс 0x07 или vendor-specific у известных POS-VID). */
    fun list(): List<PrinterDevice> = withDevices { devices ->
        devices.mapNotNull { dev ->
            val desc = DeviceDescriptor()
            // A device whose descriptor can't be read is skipped instead of failing the whole
            // listing.
            if (LibUsb.getDeviceDescriptor(dev, desc) != LibUsb.SUCCESS) return@mapNotNull null
            // idVendor is a signed Short, and masking restores the unsigned value, e.g. -32768
            // becomes 0x8000.
            val vid = desc.idVendor().toInt() and 0xFFFF
            val pid = desc.idProduct().toInt() and 0xFFFF
            // Принтер = есть bulk-OUT в интерфейсе класса 0x07 (для POS-касс ещё по VID).
            val out = outEndpoint(dev, vid) ?: return@mapNotNull null
            // productName has to open the device, so a printer it can't open still shows up under
            // the generic name.
            val name = productName(dev, desc) ?: "USB printer"
            // Label and address both use four-digit lowercase hex, e.g. vid 0x0416 and pid 0x5011
            // give "usb:0416:5011"; identical printers share an address, so distinctBy keeps only
            // the first.
            PrinterDevice("$name (USB ${hex(vid)}:${hex(pid)})",
                "$PREFIX${hex(vid)}:${hex(pid)}")
        }.distinctBy { it.address }
    } ?: emptyList()

    /** Печатает сырые ESC/POS байты на устройство по адресу `usb:VID:PID`. */
    fun print(address: String, bytes: ByteArray): Result<Unit> = runCatching {
        // A malformed address throws here, and runCatching turns that into a failed Result; extra
        // segments after the PID are ignored.
        val parts = address.removePrefix(PREFIX).split(":").map { it.toInt(16) }
        val (vid, pid) = parts[0] to parts[1]
        withDevices { devices ->
            val dev = devices.firstOrNull { d ->
                val desc = DeviceDescriptor()
                LibUsb.getDeviceDescriptor(d, desc) == LibUsb.SUCCESS &&
                    (desc.idVendor().toInt() and 0xFFFF) == vid && (desc.idProduct().toInt() and 0xFFFF) == pid
            } ?: error("USB printer ${hex(vid)}:${hex(pid)} not connected")

            val (iface, ep) = outEndpoint(dev, vid) ?: error("no bulk OUT endpoint")
            val handle = DeviceHandle()
            if (LibUsb.open(dev, handle) != LibUsb.SUCCESS)
                error("can't open the printer (driver must be libusbK or WinUSB — Zadig)")
            try {
                // отцепить драйвер ядра, если он держит интерфейс; ошибка не критична
                runCatching { LibUsb.setAutoDetachKernelDriver(handle, true) }
                // The interface must be claimed before any transfer; if the claim fails, the outer
                // finally still closes the handle.
                val claim = LibUsb.claimInterface(handle, iface)
                if (claim != LibUsb.SUCCESS) error("claim interface: ${LibUsb.strError(claim)}")
                try {
                    var off = 0
                    while (off < bytes.size) {
                        val n = minOf(CHUNK, bytes.size - off)
                        // rewind sets the position back to 0 after put, so the transfer starts
                        // from the first copied byte.
                        val buf = BufferUtils.allocateByteBuffer(n).apply {
                            put(bytes, off, n); rewind()
                        }
                        val sent = BufferUtils.allocateIntBuffer()
                        val rc = LibUsb.bulkTransfer(handle, ep, buf, sent, TIMEOUT_MS)
                        if (rc != LibUsb.SUCCESS) error("USB write: ${LibUsb.strError(rc)}")
                        // The offset advances by the count libusb reports, and at least 1, so the
                        // loop always ends.
                        off += sent.get(0).coerceAtLeast(1)
                    }
                } finally {
                    // Release happens before close, because close runs in the enclosing finally.
                    LibUsb.releaseInterface(handle, iface)
                }
            } finally {
                LibUsb.close(handle)
            }
        } ?: error("libusb is not available on this computer")
    }

    // ── внутренности ──

    private fun <T> withDevices(block: (List<Device>) -> T?): T? {
        val ctx = context ?: return null
        val list = DeviceList()
        // A null result here becomes an empty list in list and the "libusb is not available" error
        // in print.
        if (LibUsb.getDeviceList(ctx, list) < 0) return null
        return try {
            block(list.toList())        // DeviceList — Iterable<Device>
        } finally {
            // Passing true unreferences the devices, so no Device may be kept past block.
            LibUsb.freeDeviceList(list, true)
        }
    }

    /** Находит (bInterfaceNumber, адрес bulk-OUT эндпоинта) принтера в устройстве. */
    private fun outEndpoint(dev: Device, vid: Int): Pair<Int, Byte>? {
        val cfg = ConfigDescriptor()
        // Only configuration index 0 is examined.
        if (LibUsb.getConfigDescriptor(dev, 0.toByte(), cfg) != LibUsb.SUCCESS) return null
        return try {
            for (iface in cfg.iface()) {
                for (alt in iface.altsetting()) {
                    val cls = alt.bInterfaceClass().toInt() and 0xFF
                    val isVendorPos = cls == 0xFF && vid in POS_VENDORS
                    // Class 0xFF counts only when the VID is in POS_VENDORS.
                    if (cls != CLASS_PRINTER && !isVendorPos) continue
                    val out = alt.endpoint().firstOrNull { ep ->
                        (ep.bEndpointAddress().toInt() and 0x80) == 0 &&     // OUT
                            (ep.bmAttributes().toInt() and 0x03) == 0x02     // bulk
                    }
                    // The first matching alternate setting wins; `and` and `to` group left to
                    // right, so this is (number and 0xFF) paired with the endpoint address.
                    if (out != null) return alt.bInterfaceNumber().toInt() and 0xFF to out.bEndpointAddress()
                }
            }
            null
        } finally {
            LibUsb.freeConfigDescriptor(cfg)
        }
    }

    private fun productName(dev: Device, desc: DeviceDescriptor): String? {
        val i = desc.iProduct().toInt() and 0xFF
        // Index 0 means the device has no product string.
        if (i == 0) return null
        val handle = DeviceHandle()
        if (LibUsb.open(dev, handle) != LibUsb.SUCCESS) return null
        return try {
            // Read errors and blank strings both give null.
            runCatching { LibUsb.getStringDescriptor(handle, i.toByte()) }
                .getOrNull()?.trim()?.toString()?.takeIf { it.isNotEmpty() }
        } finally {
            LibUsb.close(handle)
        }
    }

    /**
     * Values below 0x1000 are zero-padded, e.g. 0x483 becomes "0483".
     */
    private fun hex(v: Int): String = v.toString(16).padStart(4, '0')
}
