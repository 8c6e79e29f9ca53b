package uz.clubtime.presentation.feature.onboarding

/** Coach-mark qadami. [target] = target id yoki null */
internal data class CoachStep(
    val target: String?,
    val title: String,
    val body: String,
)
