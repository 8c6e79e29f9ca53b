/*
 * Lists the three kinds of cap that Cap.type can hold.
 */
package uz.clubtime.domain.model

enum class CapType { NONE, MONEY, TIME }
