/*
 * Packages a club code into a suspend function value; invoking it returns viewModel.auth.joinClub
 * for that code.
 */
package uz.clubtime.presentation.feature.auth

import uz.clubtime.domain.repository.JoinClubResult

private class JoinClubCall(
    private val viewModel: AuthViewModel,
    private val code: String,
) : suspend () -> JoinClubResult {
    override suspend fun invoke(): JoinClubResult {
        return viewModel.auth.joinClub(code)
    }
}
