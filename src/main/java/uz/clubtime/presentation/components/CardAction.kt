/*
 * Declares eight action constants whose ordinal follows their declaration order.
 */
package uz.clubtime.presentation.components

enum class CardAction { START, STOP, BAR, REMINDER, PAUSE, RESUME, SESSION_CONTROLS, OPEN }
