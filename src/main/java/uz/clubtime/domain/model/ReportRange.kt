/*
 * Lists the report periods: four presets plus CUSTOM.
 */
package uz.clubtime.domain.model

enum class ReportRange { TODAY, WEEK, MONTH, ALL, CUSTOM }
