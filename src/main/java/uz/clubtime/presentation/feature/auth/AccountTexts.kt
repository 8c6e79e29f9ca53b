package uz.clubtime.presentation.feature.auth

/**
 * Sign-in and account labels that the UI text catalogue ([uz.clubtime.core.i18n.Strings]) does
 * not hold yet; English until the catalogues get them.
 */
internal object AccountTexts {
    const val SIGN_IN_WITH = "Sign in with"
    const val STAFF_MODE = "I am staff of a club"
    const val WAITING_TELEGRAM = "Confirm the sign-in in Telegram"
    const val OPEN_TELEGRAM = "Open Telegram"
    const val WAITING_BROWSER = "Finish the sign-in in the browser"
    const val SIGN_IN_FAILED = "Sign-in failed"
    const val JOIN_TITLE = "Join a club"
    const val JOIN_HINT = "Enter the 8-character invite code from the club owner"
    const val JOIN = "Join"
    const val YOUR_NAME = "Your name"
    const val LOG_OUT = "Log out"
    const val LOG_OUT_BODY = "Sign out of this account on this device?"
    const val DELETE_ACCOUNT = "Delete account"
    const val DELETE_ACCOUNT_BODY = "The account and its data are deleted for good."
    const val INVITE = "New invite code"
    const val INVITES = "Invite codes"
    const val LINK_CODE = "Link code"
    const val LINK_BRANCH = "Link a branch"
    const val CLUB_NAME = "Club name"
    const val TEST_PRINT = "Test print"

    /** Reason a join code was refused. */
    fun joinError(code: String) = when (code) {
        "NOT_FOUND" -> "No club has this code"
        "EXPIRED" -> "The code has expired"
        "USED" -> "The code was already used"
        "OWN_INVITE" -> "This is your own club's code"
        "HAS_CLUB", "HAS_STAFF" -> "This account already runs a club"
        "ALREADY_MEMBER" -> "You are already in this club"
        "PENDING_WORK" -> "Send the unsynced changes first"
        "OFFLINE" -> "No internet"
        else -> "Couldn't join the club"
    }
}
