package uz.clubtime.core.util

/** Ilova yangilanishi zarurati darajasi. */
enum class UpdateNeed { NONE, OPTIONAL, REQUIRED }
