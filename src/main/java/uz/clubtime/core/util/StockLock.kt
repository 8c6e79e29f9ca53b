/*
 * Holds process-wide lock flags, the last activity time and demo PINs in volatile fields; nothing
 * here is persisted.
 */
package uz.clubtime.core.util

/**
 * Jarayon ichidagi qulf holatlari (diskka saqlanmaydi).
 */
object StockLock {

    @Volatile var unlocked: Boolean = false

    @Volatile var appUnlocked: Boolean = false

    @Volatile var lastActivityMs: Long = 0L

    @Volatile var demoPin: String? = null

    @Volatile var demoAppPin: String? = null
}
