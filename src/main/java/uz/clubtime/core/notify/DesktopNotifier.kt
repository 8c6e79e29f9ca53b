/*
 * Shows reminders as AWT system-tray balloon messages. One tray icon is created lazily on the
 * first reminder. Its single click listener sends the key of the latest reminder to `DeepLinkBus`
 * as a station to open.
 */
package uz.clubtime.core.notify

import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage

/** Reminders as tray notifications; clicking one opens the station (not the "sub" key). */
class DesktopNotifier(private val deepLinks: DeepLinkBus) : Notifier {
    /**
     * Null when the system has no tray or when creating or adding the icon throws; every reminder
     * is then silently dropped.
     */
    private val icon: TrayIcon? by lazy {
        runCatching {
            if (!SystemTray.isSupported()) return@runCatching null
            TrayIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "ClubTime").also { icon ->
                icon.isImageAutoSize = true
                SystemTray.getSystemTray().add(icon)
            }
        }.getOrNull()
    }
    /**
     * Written by the posting thread and read by the AWT event thread when the icon is clicked.
     */
    @Volatile private var lastKey: String? = null

    override fun postReminder(key: String, title: String, body: String) {
        val tray = icon ?: return
        // The listener is attached only once, while no reminder has been posted yet. It reads
        // `lastKey` at click time, so a click always targets the most recent reminder.
        if (lastKey == null) tray.addActionListener { lastKey?.takeIf { it != "sub" }?.let(deepLinks::openStation) }
        lastKey = key
        tray.displayMessage(title, body, TrayIcon.MessageType.INFO)
    }
}
