package uz.clubtime.presentation.feature.settings

import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.domain.model.NotifySettings

/** Bildirishnoma sozlamalarini AppPreferences dan o‘qish / ga yozish. */
fun AppPreferences.readNotifySettings() = NotifySettings(
    ownerTelegram = ownerTelegram,
    device = notificationsEnabled,
    sessionOpen = notifSessionOpen,
    sessionClose = notifSessionClose,
    shiftOpen = notifShiftOpen,
    shiftClose = notifShiftClose,
    kirim = notifKirim,
    edit = notifEdit,
    sale = notifSale,
)

/**
 * Mirrors readNotifySettings field for field, so a read followed by a write leaves preferences
 * unchanged. Note that device is stored as notificationsEnabled.
 */
fun AppPreferences.writeNotifySettings(s: NotifySettings) {
    ownerTelegram = s.ownerTelegram
    notificationsEnabled = s.device
    notifSessionOpen = s.sessionOpen; notifSessionClose = s.sessionClose
    notifShiftOpen = s.shiftOpen; notifShiftClose = s.shiftClose
    notifKirim = s.kirim; notifEdit = s.edit; notifSale = s.sale
}
