/*
 * Shows a button with a plus icon and the localized new-item label, and each tap sends
 * RentalItemsEvent.New to the view model.
 */
package uz.clubtime.presentation.feature.rentals

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.MonoButton

/**
 * Holds no state of its own, so what New opens is left to the view model.
 */
@Composable
internal fun NewItemButton(
    strings: Strings,
    viewModel: RentalItemsViewModel,
) {
    MonoButton(
        icon = Icons.Filled.Add,
        label = strings.rentalNewItem,
        onClick = { viewModel.onEvent(RentalItemsEvent.New) },
        minHeight = 48,
        fontSize = 14,
    )
}
