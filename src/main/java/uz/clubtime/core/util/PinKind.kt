package uz.clubtime.core.util

import uz.clubtime.core.prefs.AppPreferences

/**
 * The two PINs: STOCK and APP. Everything kind-dependent — the in-memory flag, the stored
 * hash, the sync flag, and the demo PIN — is parameterized off this.
 */
enum class PinKind(val apiKind: String) {
    STOCK("stock"),
    APP("app"),
    ;

    /**
     * Per-process unlock flag for this kind. Backed by [StockLock.unlocked]/[StockLock.appUnlocked],
     * so toggling here is exactly toggling that flag.
     */
    @set:JvmName("unlockedValue")
    var unlocked: Boolean
        get() = when (this) {
            // The STOCK and APP flags are kept separate, so unlocking one never unlocks the other.
            STOCK -> StockLock.unlocked
            APP -> StockLock.appUnlocked
        }
        set(value) {
            when (this) {
                // Writing here changes the shared StockLock state that every reader of that flag
                // sees.
                STOCK -> StockLock.unlocked = value
                APP -> StockLock.appUnlocked = value
            }
        }

    fun setUnlocked(value: Boolean) { unlocked = value }

    /** Demo PIN for this kind, from [StockLock]. */
    val demoPin: String?
        get() = when (this) {
            STOCK -> StockLock.demoPin
            // Null when StockLock has no demo PIN for this kind.
            APP -> StockLock.demoAppPin
        }

    /** Stored PIN hash for this kind. */
    fun storedHash(prefs: AppPreferences): String = when (this) {
        STOCK -> prefs.stockPinHash
        APP -> prefs.appPinHash
    }

    /**
     * Replaces the stored hash for this kind only; the other kind's hash is untouched.
     */
    fun setStoredHash(prefs: AppPreferences, value: String) {
        when (this) {
            STOCK -> prefs.stockPinHash = value
            APP -> prefs.appPinHash = value
        }
    }

    /** Sync flag for this kind as persisted in prefs. */
    fun synced(prefs: AppPreferences): Boolean = when (this) {
        STOCK -> prefs.stockPinSynced
        APP -> prefs.appPinSynced
    }

    /**
     * Each kind keeps its own persisted sync flag, so the two PINs sync independently.
     */
    fun setSynced(prefs: AppPreferences, value: Boolean) {
        when (this) {
            STOCK -> prefs.stockPinSynced = value
            APP -> prefs.appPinSynced = value
        }
    }
}
