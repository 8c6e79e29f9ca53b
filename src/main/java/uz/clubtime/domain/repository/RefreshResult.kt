package uz.clubtime.domain.repository

/** How [AuthRepository.refresh] resolved, so the caller can act on it. */
enum class RefreshResult {
    /** A fresh token was obtained — the session is usable. */
    OK,

    /** No fresh token this time; try again later. */
    RETRY_LATER,

    /** The session is no longer valid. */
    REVOKED,
}
