/*
 * Suspends until the update checker's check, called with no arguments, returns.
 */
package uz.clubtime

import uz.clubtime.data.update.UpdateChecker

suspend fun checkForUpdates(updateChecker: UpdateChecker) {
    updateChecker.check()
}
