/*
 * Bundles a name, a StarterGroup and a Long price into one value.
 */
package uz.clubtime.presentation.feature.bar

data class StarterPick(val name: String, val group: StarterGroup, val price: Long)
