package uz.clubtime.presentation.components

/** Tugma: matn, faollik va bosilganda bajariladigan amal. */
data class ActionButton(val label: String, val enabled: Boolean, val onClick: () -> Unit)
