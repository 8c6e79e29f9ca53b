/*
 * Defines exactly two payment modes, AUTO and ONCE, which carry no data.
 */
package uz.clubtime.presentation.feature.settings

enum class PayMode { AUTO, ONCE }
