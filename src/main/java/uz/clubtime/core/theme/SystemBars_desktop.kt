/*
 * Does nothing and returns Unit, so darkTheme has no effect here.
 */
package uz.clubtime.core.theme

import androidx.compose.runtime.Composable

@Composable
fun SystemBarsAppearance(darkTheme: Boolean) = Unit
