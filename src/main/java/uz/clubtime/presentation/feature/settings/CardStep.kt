/*
 * Names the two steps a card screen can be in: FORM or OTP.
 */
package uz.clubtime.presentation.feature.settings

enum class CardStep { FORM, OTP }
