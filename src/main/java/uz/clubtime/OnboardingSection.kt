/*
 * Renders the app shell inside OnboardingHost and feeds it the current language and theme, plus
 * the app's change and logout callbacks. AppOnboardingContent packs these into the ShellArgs that
 * the shell receives.
 */
package uz.clubtime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.presentation.feature.onboarding.OnboardingHost

/** First-screen onboarding gate. */
@Composable
internal fun OnboardingSection(
    shell: @Composable (ShellArgs) -> Unit,
    changeLanguage: (AppLanguage) -> Unit,
    changeTheme: (ThemeMode) -> Unit,
    doLogout: (Boolean) -> Unit,
    language: MutableState<AppLanguage>,
    themeMode: MutableState<ThemeMode>,
) {
    // The shell is passed as OnboardingHost's content lambda, so it is composed only when
    // OnboardingHost invokes that lambda.
    OnboardingHost {
        AppOnboardingContent(shell, changeLanguage, changeTheme, doLogout, language, themeMode)
    }
}

/** The shell with the current language and theme and the app's callbacks. */
@Composable
private fun AppOnboardingContent(
    shell: @Composable (ShellArgs) -> Unit,
    changeLanguage: (AppLanguage) -> Unit,
    changeTheme: (ThemeMode) -> Unit,
    doLogout: (Boolean) -> Unit,
    language: MutableState<AppLanguage>,
    themeMode: MutableState<ThemeMode>,
) {
    // Reading language.value and themeMode.value during composition makes this recompose whenever
    // either state changes, so the shell always sees current values. Logout is always shown here.
    shell(
        ShellArgs(
            language = language.value,
            themeMode = themeMode.value,
            onLanguageChange = changeLanguage,
            onThemeChange = changeTheme,
            showLogout = true,
            onLogout = doLogout,
        )
    )
}
