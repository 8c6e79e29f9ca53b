/*
 * Sends the event's name to the api's createBranch after trimming surrounding whitespace.
 */
package uz.clubtime.presentation.feature.settings

internal suspend fun BranchesViewModel.createBranchError(event: BranchesEvent.Create) {
    api.createBranch(event.name.trim())
}
