package uz.clubtime.presentation.feature.bar

/** Что блокирует удаление товара. */
enum class DeleteBlock { IN_USE, HAS_STOCK }
