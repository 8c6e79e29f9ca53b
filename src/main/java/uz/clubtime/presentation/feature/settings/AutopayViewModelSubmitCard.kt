/*
 * Adds a card through the repository, then either moves the form to OTP entry and starts the
 * resend countdown, or shows the error code.
 */
package uz.clubtime.presentation.feature.settings

import uz.clubtime.data.billing.AutopayOutcome

internal suspend fun AutopayViewModel.submitCard(st: AutopayUiState) {
    // Expiry is sent as MM/YY, so '1224' becomes '12/24'.
    when (val r = repo.addCard(st.number, st.expire.take(2) + "/" + st.expire.drop(2))) {
        is AutopayOutcome.Ok -> setState {
            copy(busy = false, cardStep = CardStep.OTP, pendingCardId = r.value.id,
                phoneMasked = r.value.phoneMask, otpInput = "")
        }.also { startResendTimer() }
        is AutopayOutcome.Failure -> setState { copy(busy = false, error = r.code) }
    }
}
