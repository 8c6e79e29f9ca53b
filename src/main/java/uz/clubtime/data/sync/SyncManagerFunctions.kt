@file:JvmName("SyncManagerKt")

package uz.clubtime.data.sync

// Server javobidagi "detail" satr qiymatini ajratadi (bo'sh bo'lmasa va 60 belgigacha bo'lsa).
fun serverDetail(body: String): String? {
    // For example, {"detail": "Bad token"} yields Bad token; only the first "detail" occurrence is
    // examined.
    val i = body.indexOf("\"detail\"")
    if (i < 0) return null
    val colon = body.indexOf(':', i).takeIf { it >= 0 } ?: return null
    val start = body.indexOf('"', colon + 1).takeIf { it >= 0 } ?: return null
    // Anything other than whitespace between the colon and the quote, such as a number or null,
    // returns null.
    if (body.substring(colon + 1, start).isNotBlank()) return null
    // An unterminated string returns null; an escaped quote cuts the value short at the backslash.
    return body.substring(start + 1, body.indexOf('"', start + 1).takeIf { it > start } ?: return null)
        .takeIf { it.isNotBlank() && it.length <= 60 }
}

// Server sessiyasini qo'llash kerakmi? Observer-mod doim; aks holda faqat mahalliy satr
// yo'q bo'lsa yoki satr o'zlashtirilayotgan bo'lsa.
fun applyServerSession(
    observer: Boolean, hasLocalRow: Boolean, adopting: Boolean = false,
) = observer || !hasLocalRow || adopting

// Sukut holatda mahalliy va server uid'lari ikkalasi ham bor va farq qilsa — begona ochiq sessiya.
fun foreignOpenSession(localUid: String?, serverUid: String?, quiet: Boolean) =
    quiet && !localUid.isNullOrBlank() && !serverUid.isNullOrBlank() && localUid != serverUid

// Satrni o'zlashtirish: adoptPending bo'lsa doim; aks holda faqat sukut holatda va
// mahalliy sessiya yo'q yoki snapshot yangi bo'lsa.
fun adoptQuietRow(
    adoptPending: Boolean, quiet: Boolean, hasLocalSession: Boolean, snapshotFresh: Boolean,
) = adoptPending || (quiet && (!hasLocalSession || snapshotFresh))
