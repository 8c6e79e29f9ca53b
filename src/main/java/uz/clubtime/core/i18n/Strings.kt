package uz.clubtime.core.i18n

import androidx.compose.runtime.staticCompositionLocalOf

/** All UI copy, resolved from the active [Strings] catalogue. */
val LocalStrings = staticCompositionLocalOf<Strings> { UzStrings }

/**
 * Exhaustive over AppLanguage, so adding an enum entry fails to compile until its catalogue is
 * mapped here.
 */
fun stringsFor(language: AppLanguage): Strings = when (language) {
    AppLanguage.UZ -> UzStrings
    AppLanguage.RU -> RuStrings
    AppLanguage.EN -> EnStrings
    AppLanguage.KK -> KkStrings
    AppLanguage.KY -> KyStrings
    AppLanguage.TG -> TgStrings
    AppLanguage.TK -> TkStrings
    AppLanguage.AZ -> AzStrings
    AppLanguage.HY -> HyStrings
    AppLanguage.BE -> BeStrings
    AppLanguage.RO -> RoStrings
}
