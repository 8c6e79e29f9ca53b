package uz.clubtime.presentation.feature.bar

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Флаг несохранённого счёта в Продаже: есть ли в нём позиции.
 */
class PendingSaleTracker {
    /**
     * The value starts false, so collectors see "no items" until set is called.
     */
    private val _hasItems = MutableStateFlow(false)
    val hasItems: StateFlow<Boolean> = _hasItems.asStateFlow()

    /**
     * Setting the same value again emits nothing, because a StateFlow skips equal values.
     */
    fun set(hasItems: Boolean) { _hasItems.value = hasItems }
}
