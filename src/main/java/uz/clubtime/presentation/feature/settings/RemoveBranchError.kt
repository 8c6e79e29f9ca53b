/*
 * Asks the api to remove a branch, sending only the id of the event's branch.
 */
package uz.clubtime.presentation.feature.settings

internal suspend fun BranchesViewModel.removeBranchError(event: BranchesEvent.Remove) {
    api.removeBranch(event.club.id)
}
