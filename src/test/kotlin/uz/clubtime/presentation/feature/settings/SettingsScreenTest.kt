/*
 * Renders SettingsScreen with Uzbek strings under a Koin module built from an AccountTestRig owner
 * device, then clicks through the language and money-format sheets. The language pick only reaches
 * the onLanguageChange callback, which collects it in picked. The money format is checked both in
 * MoneyFormat and in the stub's club. tearDown sets MoneyFormat.decimals back to 0, because that
 * value outlives the test, and then closes the rig.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import java.lang.reflect.Proxy
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.koin.compose.KoinApplication
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.i18n.UzStrings
import uz.clubtime.core.theme.TimeClubTheme
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.core.util.AvatarStore
import uz.clubtime.core.util.MoneyFormat
import uz.clubtime.core.util.UrlOpener
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.domain.repository.AuthRepository
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.presentation.feature.onboarding.OnboardingController

/** The settings tab's language and money-format sheets: the pick reaches the app and the server. */
@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    private val rig = AccountTestRig()
    private val owner = rig.Device().also { runBlocking { it.auth.loginWithGmail("owner") } }

    @AfterTest
    fun tearDown() { MoneyFormat.decimals = 0; rig.close() }

    @Test
    fun languageAndMoneyFormatArePicked() = runComposeUiTest {
        val s = UzStrings
        val products = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ProductRepository::class.java)) { _, _, _ ->
            flowOf(emptyList<Nothing>())
        } as ProductRepository
        val picked = mutableListOf<AppLanguage>()
        // A private ViewModelStore, so the screen's view model lookup gets the Koin-declared
        // SettingsViewModel for this test only.
        val store = object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() }
        setContent {
            TimeClubTheme {
                KoinApplication(application = {
                    modules(module {
                        single { owner.prefs }
                        single<AuthRepository> { owner.auth }
                        // URLs and shares are ignored.
                        single<UrlOpener> { object : UrlOpener { override fun open(url: String) {}; override fun share(text: String) {} } }
                        single { OnboardingController(owner.prefs) }
                        single { AvatarStore() }
                        viewModel { SettingsViewModel(owner.prefs, products, owner.auth, owner.status, SubscriptionManager(owner.api, owner.prefs)) }
                    })
                }) {
                    CompositionLocalProvider(LocalViewModelStoreOwner provides store) {
                        // Starts in UZ; the callback records the chosen language instead of
                        // switching it.
                        SettingsScreen(language = AppLanguage.UZ, themeMode = ThemeMode.DARK, onLanguageChange = { picked += it })
                    }
                }
            }
        }
        onNodeWithText(s.language).performClick()
        // substring = true matches the option even if its text carries more than the display name.
        onNodeWithText(AppLanguage.EN.displayName, substring = true).performClick()
        assertEquals(listOf(AppLanguage.EN), picked)

        // The money-format row may be off screen, so the scrollable container is scrolled to it
        // before the click.
        onNode(hasScrollAction()).performScrollToNode(hasText(s.moneyFormatTitle))
        onNodeWithText(s.moneyFormatTitle).performClick()
        // Picks the sample shown with two decimals.
        onNodeWithText("12.50").performClick()
        // Waits up to 10 s for the pick to set MoneyFormat.decimals to 2.
        waitUntil(timeoutMillis = 10_000) { MoneyFormat.decimals == 2 }
        // The stub's club must hold the same two decimals.
        assertEquals(2, rig.stub.clubs.values.single().moneyDecimals)
    }
}
