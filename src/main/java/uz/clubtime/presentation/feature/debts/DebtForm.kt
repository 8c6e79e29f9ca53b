/*
 * Three debt form modes: PAY, ADD and EDIT.
 */
package uz.clubtime.presentation.feature.debts

internal enum class DebtForm { PAY, ADD, EDIT }
