/*
 * Names four notice kinds; the enum carries no text or data.
 */
package uz.clubtime.presentation.feature.settings

enum class AppleNotice { CONFIRM_FAILED, RESTORE_NONE, GOOGLE_PENDING, GOOGLE_OTHER_ACCOUNT }
