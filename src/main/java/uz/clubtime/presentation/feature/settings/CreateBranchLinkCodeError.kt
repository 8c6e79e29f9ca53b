/*
 * Requests a link code from the api and passes it back through the caller's reference holder.
 */
package uz.clubtime.presentation.feature.settings

import kotlin.jvm.internal.Ref
import uz.clubtime.data.remote.dto.BranchLinkCodeDto

internal suspend fun BranchesViewModel.createBranchLinkCodeError(code: Ref.ObjectRef<BranchLinkCodeDto>) {
    code.element = api.createBranchLinkCode()
}
