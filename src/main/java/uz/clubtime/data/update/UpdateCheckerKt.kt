@file:JvmName("UpdateCheckerKt")

package uz.clubtime.data.update

import uz.clubtime.core.util.UpdateNeed
import uz.clubtime.core.util.updateNeed
import uz.clubtime.data.remote.dto.AppVersionDto

/**
 * [AppVersionDto]dan UI ko'rsatadigan taklifni hisoblaydi. null — hech narsa ko'rsatilmaydi:
 * url bo'sh, yangilanish kerak emas, yoki ixtiyoriy (OPTIONAL) yangilanish shu versiyagacha
 * o'tkazib yuborilgan.
 */
internal fun decidePrompt(current: Int, dto: AppVersionDto, skipped: Int): UpdatePrompt? {
    // A blank url yields no prompt even when an update is required.
    if (dto.url.isBlank()) return null
    val need = updateNeed(current, dto.versionCode, dto.minVersionCode)
    if (need == UpdateNeed.NONE) return null
    // A skip at or above the offered code hides only OPTIONAL prompts; other needs still show.
    // Example: skipped 12, offered 12 hides it, offered 13 shows it.
    if (need == UpdateNeed.OPTIONAL && skipped >= dto.versionCode) return null
    return UpdatePrompt(
        need = need,
        versionCode = dto.versionCode,
        versionName = dto.versionName,
        url = dto.url,
        notes = dto.notes,
    )
}
