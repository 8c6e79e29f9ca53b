package uz.clubtime.presentation.navigation

/** Fallback for a route that has no registered screen. */
val UnknownScreenFallback: (Any?) -> Nothing = {
    error("Unknown screen $it")
}
