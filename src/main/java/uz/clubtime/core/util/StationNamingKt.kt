@file:JvmName("StationNamingKt")

package uz.clubtime.core.util

import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.StationTypeDef

/**
 * Stansiya kategoriyasini aniqlaydi: berilgan bo'lsa o'zi; aks holda nom prefiksiga
 * mos tip ta'rifi, yoki shu turdagi yagona tip ta'rifi, bo'lmasa prefiksning o'zi.
 */
fun resolveStationCategory(
    name: String,
    kind: StationType,
    category: String,
    types: List<StationTypeDef>,
): String {
    if (category.isNotBlank()) return category
    val prefix = stationPrefix(name)
    // Prefix matching ignores case, but the type definition's own spelling is returned.
    types.firstOrNull { it.name.equals(prefix, true) }?.let { return it.name }
    val kindDef = types.filter { it.type == kind }
    // The kind is used only when exactly one definition has it; zero or several fall through to
    // the bare prefix.
    if (kindDef.size == 1) return kindDef[0].name
    return prefix
}

/** "PS 5" → "PS". */
fun stationPrefix(name: String): String {
    val s = name.trim()
    val sp = s.lastIndexOf(' ')
    // A space at index 0 or no space at all leaves the whole trimmed name, so " 5" never becomes
    // an empty prefix.
    if (sp <= 0) return s
    val tail = s.substring(sp + 1)
    return if (tail.toIntOrNull() != null) s.substring(0, sp) else s
}

/** "PS 5" → 5; aks holda nomdagi birinchi raqamlar ketma-ketligi (yo'q bo'lsa 0). */
fun stationNumber(name: String): Int {
    val s = name.trim()
    // A numeric last word wins, e.g. "PS 5" gives 5; otherwise "VR3x" gives 3.
    s.substringAfterLast(' ').toIntOrNull()?.let { return it }
    val start = s.indexOfFirst { it.isDigit() }
    if (start < 0) return 0
    // Uzun raqamlar ketma-ketligi Int ni to'ldirib yubormasligi uchun 100 000 da cheklanadi.
    var n = 0
    for (i in start until s.length) {
        if (!s[i].isDigit()) break
        n = n * 10 + (s[i] - '0')
        // Any run above 100000 returns 100000, so "PC 12345678x" cannot overflow Int.
        if (n > 100_000) return 100_000
    }
    return n
}
