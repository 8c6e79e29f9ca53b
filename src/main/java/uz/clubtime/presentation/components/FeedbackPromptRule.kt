package uz.clubtime.presentation.components

object FeedbackPromptRule {

    /** Number of earlier prompts after which an opt-out is offered. */
    const val OPT_OUT_AFTER_DAYS = 3

    /**
     * True when a prompt should be shown right now.
     * @param today the current day.
     * @param lastDay the day the prompt was last shown, if any.
     * @param off whether the prompt is turned off.
     */
    fun shouldShow(today: String, lastDay: String?, off: Boolean): Boolean {
        // Turning the prompt off wins over any date check.
        if (off) return false
        // Days are compared as plain strings, so both must use the same format; a null lastDay
        // never equals today and always shows the prompt.
        return lastDay != today
    }

    /** True once enough prompts have been shown to offer an opt-out. */
    fun offerOptOut(shownBefore: Int): Boolean = shownBefore >= OPT_OUT_AFTER_DAYS
}
