/*
 * Holds one immutable snapshot of branch data and progress flags; the defaults describe an
 * unloaded screen with no branches, link code or error.
 */
package uz.clubtime.presentation.feature.settings

import uz.clubtime.data.remote.dto.BranchDto
import uz.clubtime.data.remote.dto.BranchLinkCodeDto

data class BranchesState(
    val loaded: Boolean = false,
    val currentId: String? = null,
    val clubs: List<BranchDto> = emptyList(),
    val creating: Boolean = false,
    val switching: Boolean = false,
    val linkCode: BranchLinkCodeDto? = null,
    val error: String? = null,
)
