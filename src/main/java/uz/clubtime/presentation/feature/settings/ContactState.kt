package uz.clubtime.presentation.feature.settings

/** Yordam kontaktlari; ViewModel ularni prefs keshidan to'ldiradi. */
data class ContactState(
    val telegram: String = "",
    val email: String = "",
)
