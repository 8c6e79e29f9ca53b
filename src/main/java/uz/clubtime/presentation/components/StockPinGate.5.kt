package uz.clubtime.presentation.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.ktor.client.plugins.ClientRequestException
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.PinKind

// Keeps the first (up to two) characters of the local part and the domain.
private fun maskEmail(e: String): String {
    val at = e.indexOf('@')
    if (at <= 0) return e
    return e.take(minOf(2, at)) + "***" + e.substring(at)
}

/**
 * Only a ClientRequestException can match; any other throwable gives false.
 */
private fun isHttp(e: Throwable, code: Int): Boolean =
    (e as? ClientRequestException)?.response?.status?.value == code

/**
 * Each field remembers its own reveal state, which starts masked whenever the field enters
 * composition.
 */
@Composable
private fun PinField(
    value: String,
    label: String,
    focusRequester: FocusRequester? = null,
    onChange: (String) -> Unit,
) {
    val colors = AppTheme.colors
    // Eye toggle reveals or masks the PIN.
    var show by remember { mutableStateOf(false) }
    // Input is filtered to digits before it is capped at four, so a pasted "12-345" becomes
    // "1234". The eye button cannot take focus, so moving focus between fields skips it.
    OutlinedTextField(
        value = value,
        onValueChange = { raw ->
            onChange(raw.filter { it.isDigit() }.take(4))
        },
        modifier = Modifier
            .fillMaxWidth()
            .let { if (focusRequester != null) it.focusRequester(focusRequester) else it },
        textStyle = if (show) AppTheme.type.body.copy(fontSize = 17.sp)
            else AppTheme.type.body.copy(fontSize = 19.sp, letterSpacing = 2.sp),
        label = { Text(label, color = colors.muted, style = AppTheme.type.caption.copy(fontSize = 14.sp)) },
        trailingIcon = {
            IconButton(
                onClick = { show = !show },
                modifier = Modifier.focusProperties { canFocus = false }
            ) {
                Icon(
                    imageVector = if (show) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = null,
                    tint = colors.muted,
                )
            }
        },
        visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation('\u25CF'),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
    )
}

@Composable
fun StockPinSettingsDialog(onDismiss: () -> Unit) {
    PinSettingsDialog(kind = PinKind.STOCK, onDismiss = onDismiss)
}
