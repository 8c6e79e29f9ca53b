/*
 * Runs a check for updates that the user started, clears the checkingUpdate flag when it ends, and
 * reports the result in the snackbar.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.MutableState

import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.util.appVersionName
import uz.clubtime.data.update.UpdateChecker
import uz.clubtime.presentation.components.SnackbarController

internal suspend fun checkManualUpdate(
    snackbar: SnackbarController,
    strings: Strings,
    updateChecker: UpdateChecker,
    checkingUpdate: MutableState<Boolean>,
) {
    // runCatching turns any exception from checkManual into FAILED, so a crash in the checker ends
    // in the error message instead of propagating.
    val r = runCatching { updateChecker.checkManual() }
        .getOrDefault(UpdateChecker.ManualResult.FAILED)
    checkingUpdate.value = false
    when (r) {
        // Найдено — здесь ничего не показываем.
        UpdateChecker.ManualResult.UPDATE_FOUND -> Unit
        // The current app version goes into the up-to-date text.
        UpdateChecker.ManualResult.UP_TO_DATE ->
            snackbar.showText(strings.upToDate(appVersionName()))
        UpdateChecker.ManualResult.FAILED ->
            snackbar.showText(strings.updateCheckFailed, isError = true)
    }
}
