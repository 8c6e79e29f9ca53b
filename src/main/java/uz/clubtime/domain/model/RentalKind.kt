/*
 * Fixed set of rental equipment kinds; RentalItem defaults to OTHER.
 */
package uz.clubtime.domain.model

enum class RentalKind { CUE, RACKET, BALL, GEAR, OTHER }
