package uz.clubtime.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Money card definition; [valueColor] and [onClick] are optional. */
internal data class DeskMoneyCard(
    val icon: ImageVector,
    val tint: Color,
    val label: String,
    val value: Long,
    val caption: String,
    val valueColor: Color?,
    val onClick: (() -> Unit)?,
)
