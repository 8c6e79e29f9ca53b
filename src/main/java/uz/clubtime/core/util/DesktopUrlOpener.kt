package uz.clubtime.core.util

import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI

/** Opens links in the system browser; "share" copies the text to the clipboard. */
class DesktopUrlOpener : UrlOpener {
    override fun open(url: String) {
        runCatching { Desktop.getDesktop().browse(URI(url)) }
    }

    override fun share(text: String) {
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
    }
}
