package uz.clubtime.core.push

/** Whether this device currently holds a push token and whether it's registered for the session. */
data class PushStatus(
    val hasToken: Boolean = false,
    val registered: Boolean = false,
    val error: String? = null,
)
