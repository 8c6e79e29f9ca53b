package uz.clubtime.presentation.feature.bar

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Agar actions sheet ochiq bo'lsa, avval yopishni boshlaymiz, so'ng yangi
 * sheet/dialog'ni ochamiz — ustma-ust crossfade (residues) chiqmasligi uchun.
 */
internal fun ProductCrudViewModel.transitionFromActions(hadActionSheet: Boolean, open: () -> Unit) {
    viewModelScope.launch {
        if (hadActionSheet) {
            setState { it.copy(actionFor = null) }   // actionFor → null
            // Gives the closing sheet 260 ms before open(), so the two never show together.
            delay(260)
        }
        open()
    }
}
