/*
 * Turns an error result's message code into a user message; only product_in_use and no_internet
 * get specific messages, and every other code gets ERROR_GENERIC.
 */
@file:JvmName("RentalItemsViewModelKt")

package uz.clubtime.presentation.feature.rentals

import uz.clubtime.core.util.AppResult
import uz.clubtime.presentation.mvi.UserMessage

internal fun AppResult.Error.userMessage(): UserMessage = when (message) {
    "product_in_use" -> UserMessage.PRODUCT_IN_USE
    "no_internet" -> UserMessage.NO_INTERNET
    else -> UserMessage.ERROR_GENERIC
}
