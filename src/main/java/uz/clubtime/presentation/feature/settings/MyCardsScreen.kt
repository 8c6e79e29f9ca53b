/*
 * Lists the saved cards from AutopayViewModel, which is loaded with no plan code. The autopay card
 * is shown as the selected box; other cards get a button to make them the autopay card, but only
 * while autopay is enabled. Deleting goes through a confirmation dialog whose target id lives in
 * local remember state, and confirming sends DeleteCard and closes the dialog.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.presentation.components.ConfirmDialog
import uz.clubtime.presentation.components.ScreenScaffold

/** Saved cards: pick the one autopay charges, delete a card, add a new one. */
@Composable
fun MyCardsScreen(
    onBack: () -> Unit,
    onAddCard: () -> Unit,
    vm: AutopayViewModel = koinViewModel(),
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val state by vm.state.collectAsStateWithLifecycle()
    // Holds the id of the card waiting for delete confirmation; null means no dialog is shown.
    var deleting by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { vm.onEvent(AutopayEvent.Load(null)) }

    ScreenScaffold(s.apMyCards, onBack) {
        if (!state.cardsLoaded) CircularProgressIndicator(Modifier.padding(16.dp), color = c.text2)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            state.cards.forEach { card ->
                ChoiceBox(card.isAutopay, {}) {
                    CardLine(card) {
                        // Shown only when autopay is on (a null autopay counts as off) and this
                        // card is not already the autopay card.
                        if (state.autopay?.enabled == true && !card.isAutopay) {
                            TextButton(onClick = { vm.onEvent(AutopayEvent.MakeAutopayCard(card.id)) }, enabled = !state.busy) {
                                Text(s.makeAutopay)
                            }
                        }
                        // Every card, the autopay one included, can be deleted; the button is
                        // disabled while a request runs.
                        IconButton(onClick = { deleting = card.id }, enabled = !state.busy) {
                            Icon(Icons.Filled.Delete, null, tint = c.over)
                        }
                    }
                }
            }
            ManageActionRow(Icons.Filled.Add, s.addCard, c.accent, onAddCard)
        }
        BillingErrorText(state.error) { vm.onEvent(AutopayEvent.DismissError) }
    }
    deleting?.let { id ->
        ConfirmDialog(
            title = s.deleteCardTitle, body = state.cards.firstOrNull { it.id == id }?.number.orEmpty(),
            confirmLabel = s.delete,
            onConfirm = { vm.onEvent(AutopayEvent.DeleteCard(id)); deleting = null },
            onDismiss = { deleting = null },
        )
    }
}
