/*
 * Groups help items under one title, keeping them in list order.
 */
package uz.clubtime.presentation.feature.settings

data class HelpSection(val title: String, val items: List<HelpItem>)
