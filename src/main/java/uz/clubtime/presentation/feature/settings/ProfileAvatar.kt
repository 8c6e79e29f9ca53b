/*
 * Shows the avatar and runs the pick, crop and save flow. A tap opens the gallery picker, and the
 * chosen path is kept in picked. While picked is set, the file is decoded and the crop screen
 * opens in a full-width dialog. The crop's saveBitmap encodes the bitmap as JPEG at quality 90 and
 * passes the bytes to AvatarStore.save. Clearing picked, on dismiss or on save, closes the dialog.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image as SkiaImage
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.AvatarStore
import uz.clubtime.core.util.rememberAvatarPicker

/**
 * Any failure, such as a missing or undecodable file, yields null instead of throwing.
 */
private fun loadImage(path: String): ImageBitmap? =
    runCatching { SkiaImage.makeFromEncoded(File(path).readBytes()).toComposeImageBitmap() }.getOrNull()

/**
 * The profile photo (or the name's first letter). A tap picks an image file, which is cropped
 * (AvatarCropScreen), stored by [AvatarStore] and handed to [onSave].
 */
@Composable
internal fun ProfileAvatar(avatarPath: String, name: String, onSave: (String) -> Unit) {
    val c = AppTheme.colors
    val store = koinInject<AvatarStore>()
    var picked by remember { mutableStateOf<String?>(null) }
    val picker = rememberAvatarPicker { picked = it }
    // The image is decoded again only when avatarPath changes. A blank path gives no image.
    val image = remember(avatarPath) { avatarPath.takeIf { it.isNotBlank() }?.let(::loadImage) }
    Box(
        Modifier.size(64.dp).clip(CircleShape).background(c.surface2).clickable { picker.pickFromGallery() },
        contentAlignment = Alignment.Center,
    ) {
        // The fallback takes the first character of the trimmed name in upper case, so "  anna"
        // shows "A". An empty name shows "?".
        if (image != null) Image(image, null, Modifier.size(64.dp), contentScale = ContentScale.Crop)
        else Text(name.trim().take(1).uppercase().ifEmpty { "?" }, color = c.text, style = AppTheme.type.screenTitle)
    }
    picked?.let { path ->
        val source = remember(path) { loadImage(path) }
        // A pick that cannot be decoded clears picked and returns before the dialog, so nothing
        // opens.
        if (source == null) { picked = null; return }
        Dialog(onDismissRequest = { picked = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            AvatarCropScreen(
                s = LocalStrings.current, colors = c, image = source, path = path,
                onDismiss = { picked = null },
                onSave = { picked = null; onSave(it) },
                saveBitmap = { bmp ->
                    SkiaImage.makeFromBitmap(bmp.asSkiaBitmap()).encodeToData(EncodedImageFormat.JPEG, 90)?.bytes?.let(store::save)
                },
            )
        }
    }
}
