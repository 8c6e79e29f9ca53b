/*
 * Suspends while the update checker's check runs with true as its argument.
 */
package uz.clubtime

import uz.clubtime.data.update.UpdateChecker

suspend fun checkForUpdatesNow(updateChecker: UpdateChecker) {
    updateChecker.check(true)
}
