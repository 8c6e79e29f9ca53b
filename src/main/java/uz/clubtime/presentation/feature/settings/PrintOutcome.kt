/*
 * Three states of a print attempt: in progress, done, failed.
 */
package uz.clubtime.presentation.feature.settings

enum class PrintOutcome { PRINTING, PRINTED, FAILED }
