package uz.clubtime.data.tuya

/** Result of a countdown request. */
enum class CountdownOutcome { OK, UNSUPPORTED, TOO_LONG, FAILED }
