package uz.clubtime.presentation.feature.settings

import uz.clubtime.data.billing.AutopayOutcome

private suspend fun AutopayViewModel.submitCard(st: AutopayUiState) {
    // Expiry input is raw MMYY digits; it is sent to the repository as MM/YY, e.g. "1224" becomes
    // "12/24".
    when (val r = repo.addCard(st.numberInput, st.expireInput.take(2) + "/" + st.expireInput.drop(2))) {
        is AutopayOutcome.Ok -> setState {
            // Success moves to the OTP step, keeps the transaction id for verification and clears
            // any earlier code.
            copy(cardLoading = false, cardStep = CardStep.OTP, pendingTransactionId = r.value.id,
                pendingCardPhoneMask = r.value.phoneMask, otpInput = "")
        }.also { startResendTimer() }
        is AutopayOutcome.Failure -> setState { copy(cardLoading = false, formError = r.code) }
    }
}
