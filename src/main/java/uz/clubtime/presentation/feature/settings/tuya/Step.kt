package uz.clubtime.presentation.feature.settings.tuya

import androidx.compose.ui.graphics.vector.ImageVector
import uz.clubtime.core.i18n.Strings

/** Sozlash bosqichi ma'lumoti: matnlar tanlangan tilga qarab lambda orqali olinadi. */
private class Step(
    val icon: ImageVector,
    val title: (Strings) -> String,
    val body: (Strings) -> String,
    val links: List<Pair<(Strings) -> String, String>> = emptyList(),
    /** true — bosqich kompyuterda bajariladi. */
    val onComputer: Boolean = false,
)
