/*
 * Thin wrapper that passes the subscription state and the paywall callback unchanged to
 * SubscriptionCard.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.runtime.Composable
import kotlin.Unit
import uz.clubtime.data.billing.SubState

@Composable
internal fun SubscriptionCardItem(subState: SubState, onOpenPaywall: () -> Unit) =
    SubscriptionCard(subState, onOpenPaywall)
