package uz.clubtime.presentation.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import org.koin.compose.koinInject
import uz.clubtime.core.prefs.AppPreferences

/**
 * "My club" card: club name from the settings state, owner name from [AppPreferences].
 */
@Composable
internal fun ManagerClubCardItem(state: State<SettingsState>) {
    // Reading state.value here subscribes this composable to the state, so a changed club name
    // recomposes only this card.
    val s = state.value
    // The owner name is read straight from preferences, so a change there is not observed and
    // shows only on the next recomposition.
    val prefs = koinInject<AppPreferences>()
    ManagerClubCard(
        clubName = s.clubName,
        ownerName = prefs.clubOwnerName,
    )
}
