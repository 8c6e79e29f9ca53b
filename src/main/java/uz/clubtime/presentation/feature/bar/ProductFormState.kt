package uz.clubtime.presentation.feature.bar

import uz.clubtime.domain.model.Product

/** Mahsulot formasi holati.
 *  openSeq — forma kaliti uchun hisoblagich. */
data class ProductFormState(
    val product: Product?,
    val presetCategoryId: String? = null,   // oldindan tanlangan kategoriya
    val openSeq: Int = 0,
)
