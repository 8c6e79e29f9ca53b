/*
 * Distinguishes hourly plans from VIP plans as fixed constants.
 */
package uz.clubtime.domain.model

enum class PlanType { HOURLY, VIP }
