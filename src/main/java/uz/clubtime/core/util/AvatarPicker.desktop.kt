/*
 * Builds a desktop AvatarPicker whose gallery and camera actions both open an AWT file dialog
 * limited to common image extensions, then pass the chosen file's absolute path to onPicked. The
 * dialog work is posted to the AWT event thread.
 */
package uz.clubtime.core.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.awt.EventQueue
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

@Composable
fun rememberAvatarPicker(onPicked: (String) -> Unit): AvatarPicker {
    // Keyed on onPicked, so passing a new lambda builds a new picker that calls the latest
    // callback.
    return remember(onPicked) {
        object : AvatarPicker {
            // Desktop has no camera here — both actions open the file chooser
            // and pass a local path.
            private fun choose() {
                EventQueue.invokeLater {
                    val dialog = FileDialog(null as Frame?, "Rasm tanlash", FileDialog.LOAD).apply {
                        setFilenameFilter { _, name ->
                            name.lowercase().let {
                                it.endsWith(".png") || it.endsWith(".jpg") ||
                                    it.endsWith(".jpeg") || it.endsWith(".webp") ||
                                    it.endsWith(".bmp")
                            }
                        }
                    }
                    // A LOAD dialog blocks here until it is closed, so directory and file are read
                    // only after the user decides.
                    dialog.isVisible = true
                    val dir = dialog.directory
                    val file = dialog.file
                    // Cancelling leaves file null, so onPicked is not called.
                    if (dir != null && file != null) {
                        onPicked(File(dir, file).absolutePath)
                    }
                }
            }

            override fun pickFromGallery() = choose()
            override fun pickFromCamera() = choose()
        }
    }
}
