package uz.clubtime.core.util

/**
 * Self-update seam. [NoopSelfUpdater] (`supported=false`) is the implementation for builds
 * that do not update themselves.
 */
interface SelfUpdater {
    val supported: Boolean
    /** Скачать пакет по [url] и поставить его; [onProgress] сообщает прогресс. */
    suspend fun installFrom(url: String, onProgress: (Float) -> Unit): Result<Unit>
}
