package uz.clubtime.data.update

import uz.clubtime.core.util.UpdateNeed

/**
 * Holds one server offer; null in the flow means nothing to show.
 */
data class UpdatePrompt(
    val need: UpdateNeed,
    val versionCode: Int,   // postpone() da o'tkazib yuborilgan kod sifatida saqlanadi
    val versionName: String,
    val url: String,
    val notes: String,
)
