package uz.clubtime.presentation.feature.reservations

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import uz.clubtime.core.theme.AppTheme

// Column header label: uppercases the given text and draws it on one line
// in the muted micro-label style.
@Composable
private fun ColLabel(text: String, modifier: Modifier, align: TextAlign = TextAlign.Start) =
    Text(
        text.uppercase(), modifier = modifier, style = AppTheme.type.microLabel,
        color = AppTheme.colors.muted, textAlign = align, maxLines = 1,
    )
