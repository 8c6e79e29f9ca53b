/*
 * Four debt action outcomes: saved, paid, deleted or failed.
 */
package uz.clubtime.presentation.feature.debts

enum class DebtToast { SAVED, PAID, DELETED, FAILED }
