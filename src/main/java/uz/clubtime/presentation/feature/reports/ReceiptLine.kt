/*
 * One receipt line: item name, quantity, unit price and a stored line amount.
 */
package uz.clubtime.presentation.feature.reports

data class ReceiptLine(val name: String, val qty: Int, val unitPrice: Long, val amount: Long)
