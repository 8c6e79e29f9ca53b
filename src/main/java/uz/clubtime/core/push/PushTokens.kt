package uz.clubtime.core.push

/** Platform-owned access to the current push token. */
interface PushTokens {
    /**
     * Null means no token is available yet.
     */
    suspend fun current(): String?
}
