package uz.clubtime.presentation.feature.settings

/** O'chirish xatosi turlari: tarmoq yo'q yoki so'rov muvaffaqiyatsiz. */
internal enum class DeleteError { OFFLINE, FAILED }
