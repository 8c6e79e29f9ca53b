package uz.clubtime.domain.usecase

/**
 * Mutatsiya yo'li qaysi yozish imkoniyatini talab qiladi: ochiq shift, faol abonement
 * va qo'shilayotgan stansiyalar soni.
 */
data class WriteRequirements(
    val needsShift: Boolean = false,
    val needsActiveSub: Boolean = false,
    val addingStations: Int = 0
)
