package uz.clubtime.presentation.feature.bar

import uz.clubtime.domain.model.Product

/** Mahsulot formasi holati.
 *  seq — forma kaliti uchun hisoblagich. */
internal data class ProductFormState(
    val editing: Product?,
    val presetCategoryId: String? = null,   // oldindan tanlangan kategoriya
    val seq: Int = 0,
)
