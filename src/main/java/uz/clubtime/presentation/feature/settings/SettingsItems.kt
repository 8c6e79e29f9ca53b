/*
 * Builds the main rows of the settings list inside a lazy list item, stacked in a column with
 * Dimens.GapM between rows. A click on a row does one of three things: it writes a SettingsSheet
 * value into the shared sheetState, it sets one of two Boolean states to true, or it calls a
 * callback supplied by the caller. The caller owns these MutableStates and must observe them to
 * show the matching sheet or dialog. When manager is true, the money format and security rows are
 * left out.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.core.util.MoneyFormat
import uz.clubtime.core.util.UrlOpener
import uz.clubtime.presentation.feature.onboarding.OnboardingController

/** Sozlamalar ro'yxatining asosiy bandlari. */
@Composable
internal fun LazyItemScope.SettingsItems(
    strings: Strings,
    currentLanguage: AppLanguage,
    themeLabel: (ThemeMode) -> String,
    currentTheme: ThemeMode,
    manager: Boolean,
    onOpenHelp: () -> Unit,
    onOpenContact: () -> Unit,
    onOpenDevices: () -> Unit,
    uriHandler: UrlOpener,
    sheetState: MutableState<SettingsSheet>,
    showSmartState: MutableState<Boolean>,
    showSecurityState: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.GapM)) {
        // The click only sets sheetState to LANGUAGE, so opening another sheet row replaces the
        // value rather than stacking sheets.
        NavRow(
            Icons.Filled.Language, strings.language,
            currentLanguage.displayName,
        ) { sheetState.value = SettingsSheet.LANGUAGE }
        // The value label comes from the caller's themeLabel, so its wording depends on how the
        // caller maps each ThemeMode.
        NavRow(
            Icons.Filled.DarkMode, strings.theme,
            themeLabel(currentTheme),
        ) { sheetState.value = SettingsSheet.THEME }
        if (!manager) {
            // The preview is fixed sample text chosen only by MoneyFormat.decimals: decimals 2 (or
            // any value above 0) shows "12.50", and decimals 0 shows "1 250".
            NavRow(
                Icons.Filled.Payments, strings.moneyFormatTitle,
                if (MoneyFormat.decimals > 0) "12.50" else "1 250",
            ) { sheetState.value = SettingsSheet.MONEY }
        }
        // An empty third argument gives this row no value text, as for every row below it.
        NavRow(
            Icons.Filled.Notifications, strings.notificationsTitle, "",
        ) { sheetState.value = SettingsSheet.REMINDER }
        // This row uses its own flag instead of sheetState and only sets it to true, so the reader
        // of showSmartState must reset it.
        NavRow(
            Icons.Filled.Lightbulb, strings.smartControlTitle, "",
        ) { showSmartState.value = true }
        // The security row is hidden from managers under the same check as the money row.
        if (!manager) {
            NavRow(
                Icons.Filled.Lock, strings.securityTitle, "",
            ) { showSecurityState.value = true }
        }
        NavRow(
            Icons.AutoMirrored.Filled.HelpOutline, strings.helpTitle, "",
        ) { onOpenHelp() }
        // Ilovani qayta ishga tushirmasdan qo'llanmani qayta ko'rsatish.
        val onboarding: OnboardingController = koinInject()
        // The replay is called on the controller injected above during composition.
        NavRow(
            Icons.Filled.AutoAwesome, strings.obTourMenu, "",
        ) { onboarding.replay() }
        NavRow(
            Icons.Filled.AlternateEmail, strings.contactTitle, "",
        ) { onOpenContact() }
        NavRow(
            Icons.Filled.PhoneAndroid, strings.devicesTitle, "",
        ) { onOpenDevices() }
        // Maxfiylik siyosati — tashqi sahifada; ochib bo'lmasa xato e'tiborsiz qoldiriladi.
        NavRow(
            Icons.Filled.Shield, strings.privacyTitle, "",
        ) { runCatching { uriHandler.open("https://api.venuehours.example/privacy") } }
    }
}
