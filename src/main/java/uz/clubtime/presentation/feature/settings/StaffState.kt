/*
 * Staff screen state held as one immutable value; fresh may be null, and error is only a flag with
 * no message.
 */
package uz.clubtime.presentation.feature.settings

import uz.clubtime.data.remote.dto.StaffInviteDto
import uz.clubtime.data.remote.dto.StaffMemberDto

data class StaffState(
    val loaded: Boolean = false,
    val members: List<StaffMemberDto> = emptyList(),
    val invites: List<StaffInviteDto> = emptyList(),
    val creating: Boolean = false,
    val fresh: StaffInviteDto? = null,
    val error: Boolean = false,
)
