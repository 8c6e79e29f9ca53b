package uz.clubtime.presentation.feature.settings

/**
 * Вопрос справки с ответом.
 */
data class HelpItem(val question: String, val answer: String)
