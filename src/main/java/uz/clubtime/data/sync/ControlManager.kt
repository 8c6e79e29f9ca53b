package uz.clubtime.data.sync

/**
 * Event keys shared by the sync code and stored as plain strings.
 */
const val CONTROL_LOST = "control_lost"
const val SESSION_REVOKED = "session_revoked"
const val CONTROL_CLAIM_REQUESTED = "control_claim_requested"
