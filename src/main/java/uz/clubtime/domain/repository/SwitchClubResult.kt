package uz.clubtime.domain.repository

/** Outcome of [AuthRepository.switchClub]. */
enum class SwitchClubResult {
    /**
     * The active club changed.
     */
    SWITCHED,
    /** Local pending work would be stranded. */
    PENDING_WORK,
    /** Club gone or not a member. */
    NOT_FOUND,
    /**
     * OFFLINE and FAILED carry no detail beyond the outcome itself.
     */
    OFFLINE,
    FAILED,
}
