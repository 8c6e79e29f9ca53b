/*
 * Passes the event's code to the api's linkBranch as given, without trimming.
 */
package uz.clubtime.presentation.feature.settings

internal suspend fun BranchesViewModel.linkBranchError(event: BranchesEvent.Link) {
    api.linkBranch(event.code)
}
