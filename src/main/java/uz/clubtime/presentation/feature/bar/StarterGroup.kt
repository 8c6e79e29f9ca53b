/*
 * Groups of starter items, each with an icon key and a localized title taken from Strings.
 */
package uz.clubtime.presentation.feature.bar

import uz.clubtime.core.i18n.Strings

enum class StarterGroup(val icon: String) {
    DRINKS("drink"),
    HOT   ("coffee"),
    FOOD  ("fastfood");

    fun title(s: Strings): String = when (this) {
        DRINKS -> s.starterDrinks
        HOT    -> s.starterHotDrinks
        FOOD   -> s.starterFood
    }
}
