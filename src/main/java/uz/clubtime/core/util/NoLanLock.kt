package uz.clubtime.core.util

/** LAN-lock, который ничего не захватывает и не отпускает. */
object NoLanLock : LanLock {
    /**
     * Both calls return at once, so callers never block or hold anything.
     */
    override fun acquire() = Unit
    override fun release() = Unit
}
