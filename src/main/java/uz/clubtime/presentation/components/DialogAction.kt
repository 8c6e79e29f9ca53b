package uz.clubtime.presentation.components

import androidx.compose.ui.graphics.vector.ImageVector

/** A single action button shown in a dialog. */
class DialogAction(
    val label: String,
    val icon: ImageVector? = null,
    val style: DialogActionStyle = DialogActionStyle.SECONDARY,
    val loading: Boolean = false,
    val onClick: () -> Unit,
)
