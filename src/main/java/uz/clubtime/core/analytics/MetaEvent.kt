/*
 * Meta event name, optional value to sum, and its parameters.
 */
package uz.clubtime.core.analytics

data class MetaEvent(val name: String, val valueToSum: Double?, val params: Map<String, Any>)
