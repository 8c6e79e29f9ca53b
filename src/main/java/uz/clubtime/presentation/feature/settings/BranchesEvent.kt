/*
 * Lists the actions sent for branch handling, each carrying only the input its operation needs.
 */
package uz.clubtime.presentation.feature.settings

import uz.clubtime.data.remote.dto.BranchDto

sealed interface BranchesEvent {
    data object Load : BranchesEvent

    data class Create(
        val name: String,
    ) : BranchesEvent

    data class Switch(
        val club: BranchDto,
    ) : BranchesEvent

    data class Link(
        val code: String,
    ) : BranchesEvent

    data object GetLinkCode : BranchesEvent

    /**
     * Carries the whole BranchDto, but removeBranchError sends only its id to the api.
     */
    data class Remove(
        val club: BranchDto,
    ) : BranchesEvent

    data object DismissError : BranchesEvent
}
