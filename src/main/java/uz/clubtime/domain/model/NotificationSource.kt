/*
 * Tells whether a notification came from the app or the server.
 */
package uz.clubtime.domain.model

enum class NotificationSource { APP, SERVER }
