package uz.clubtime.domain.repository

/** Outcome of [AuthRepository.joinClub]. */
enum class JoinClubResult {
    JOINED, NOT_FOUND, EXPIRED, USED, OWN_INVITE, HAS_CLUB, HAS_STAFF, ALREADY_MEMBER,
    /**
     * fromServer never returns JOINED, PENDING_WORK or OFFLINE.
     */
    PENDING_WORK, OFFLINE, FAILED;

    companion object {
        /** Map a failed join response to a result. */
        fun fromServer(status: Int, body: String): JoinClubResult = when {
            // Markers are substring checks tried in this order, so a body holding several resolves
            // to the first one listed.
            body.contains("invite_not_found") -> NOT_FOUND
            // A 410 means EXPIRED even with no marker, unless the body also holds
            // invite_not_found.
            body.contains("invite_expired") || status == 410 -> EXPIRED
            body.contains("invite_used") -> USED
            body.contains("own_invite") -> OWN_INVITE
            body.contains("account_has_club") -> HAS_CLUB
            body.contains("has_staff") -> HAS_STAFF
            body.contains("already_member") -> ALREADY_MEMBER
            // A 404 without a recognised marker still means the code is unknown.
            status == 404 -> NOT_FOUND
            else -> FAILED
        }
    }
}
