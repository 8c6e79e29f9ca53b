package uz.clubtime.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Dispose bo'lganda Tab qadam handlerini olib tashlaydi. */
class TabStepHandlerDisposable : DisposableEffectResult {
    /**
     * Passing null removes the Tab step handler when the effect leaves composition.
     */
    override fun dispose() { DesktopKeys.tabStepHandler = null }
}
