package uz.clubtime.core.notify

/** OS-level reminder notification; [key] is the station id or "sub". */
interface Notifier {
    /**
     * On desktop, clicking a "sub" reminder opens no station.
     */
    fun postReminder(key: String, title: String, body: String)
}
