package uz.clubtime.core.push

/** PushTokens that never has a token, so registration only reports "no token". */
object NoPushTokens : PushTokens {
    /**
     * Returning null makes register() publish hasToken=false and unregister() fall back to the
     * last sent token or stop.
     */
    override suspend fun current(): String? = null
}
