/*
 * Enumerates the payment methods as a fixed set of constants.
 */
package uz.clubtime.domain.model

enum class PayMethod { CASH, CARD, TRANSFER }
