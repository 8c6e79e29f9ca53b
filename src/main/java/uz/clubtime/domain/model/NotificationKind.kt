/*
 * Names the fixed set of notification types, from limit warnings to plain information.
 */
package uz.clubtime.domain.model

enum class NotificationKind { LIMIT_APPROACHING, LIMIT_OVER, LONG_SESSION, AUTO_STOP, INFO }
