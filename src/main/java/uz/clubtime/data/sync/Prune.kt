package uz.clubtime.data.sync

/**
 * Keys present in the local list but absent from the remote set, i.e. local rows that no longer
 * exist remotely.
 */
internal fun <T, K> staleKeys(remote: List<T>, local: List<T>, key: (T) -> K): List<K> {
    // Hashing the remote keys keeps the lookup constant-time, so the pass is linear rather than
    // quadratic.
    val fresh = remote.mapTo(HashSet(), key)
    return local.map(key).filterNot(fresh::contains)
}
