/*
 * Starter entry: a key, its group, and a name resolved per Strings.
 */
package uz.clubtime.presentation.feature.bar

import uz.clubtime.core.i18n.Strings

class StarterItem(val key: String, val group: StarterGroup, val name: (Strings) -> String)
