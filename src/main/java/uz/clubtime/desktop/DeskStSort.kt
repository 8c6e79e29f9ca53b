/*
 * Defines three sort keys: amount, session count, or alphabetical order.
 */
package uz.clubtime.desktop

internal enum class DeskStSort { AMOUNT, SESSIONS, ALPHA }
