/*
 * Settings row with a credit-card icon, the apMyCards title and an empty subtitle.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.runtime.Composable
import kotlin.Unit
import uz.clubtime.core.i18n.Strings

/**
 * Clicks go straight to onOpenCards, so the caller decides what opening the cards does.
 */
@Composable
internal fun MyCardsNavItem(strings: Strings, onOpenCards: () -> Unit) =
    NavRow(
        icon = Icons.Filled.CreditCard,
        title = strings.apMyCards,
        subtitle = "",
        onClick = onOpenCards,
    )
