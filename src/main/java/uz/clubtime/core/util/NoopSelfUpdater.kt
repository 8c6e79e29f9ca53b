/*
 * Reports self-update as unsupported; every install call fails at once, without fetching the url
 * or calling onProgress.
 */
package uz.clubtime.core.util

/** Store builds never self-update. */
object NoopSelfUpdater : SelfUpdater {
    override val supported = false
    override suspend fun installFrom(url: String, onProgress: (Float) -> Unit): Result<Unit> =
        Result.failure(UnsupportedOperationException("store update"))
}
