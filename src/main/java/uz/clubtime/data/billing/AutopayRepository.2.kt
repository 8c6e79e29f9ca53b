package uz.clubtime.data.billing

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.dto.AutopayCardRequestDto
import uz.clubtime.data.remote.dto.AutopayDto
import uz.clubtime.data.remote.dto.AutopayEnableRequestDto
import uz.clubtime.data.remote.dto.CardAddRequestDto
import uz.clubtime.data.remote.dto.CardAddResponseDto
import uz.clubtime.data.remote.dto.CardConfirmRequestDto
import uz.clubtime.data.remote.dto.CardDto
import uz.clubtime.data.remote.dto.ChargeResultDto

/**
 * Every method returns an AutopayOutcome and never throws for HTTP or I/O errors, except
 * cancellation.
 */
class AutopayRepository(private val api: TimeClubApi) {

    suspend fun cards(): AutopayOutcome<List<CardDto>> = call { api.getCards() }

    suspend fun addCard(number: String, expire: String): AutopayOutcome<CardAddResponseDto> =
        call { api.addCard(CardAddRequestDto(number, expire)) }

    suspend fun confirmCard(cardId: String, otp: String): AutopayOutcome<CardDto> =
        call { api.confirmCard(cardId, CardConfirmRequestDto(otp)) }

    suspend fun deleteCard(cardId: String): AutopayOutcome<Unit> = call { api.deleteCard(cardId) }

    suspend fun state(): AutopayOutcome<AutopayDto> = call { api.getAutopay() }

    suspend fun enable(
        planCode: String,
        cardId: String,
        promoCode: String? = null,
    ): AutopayOutcome<ChargeResultDto> =
        call {
            // autoRenew is always sent as true; callers cannot enable a one-off charge through
            // this method.
            api.enableAutopay(
                AutopayEnableRequestDto(
                    planCode = planCode,
                    cardId = cardId,
                    autoRenew = true,
                    promoCode = promoCode,
                ),
            )
        }

    suspend fun changeCard(cardId: String): AutopayOutcome<AutopayDto> =
        call { api.changeAutopayCard(AutopayCardRequestDto(cardId)) }

    suspend fun retry(): AutopayOutcome<ChargeResultDto> = call { api.retryAutopay() }

    suspend fun disable(): AutopayOutcome<AutopayDto> = call { api.disableAutopay() }

    // HTTP 4xx/5xx errors are mapped to an error code from status and body; anything else counts as a network failure.
    private suspend fun <T> call(block: suspend () -> T): AutopayOutcome<T> = try {
        AutopayOutcome.Ok(block())
    } catch (e: CancellationException) {
        // Rethrown before the generic Exception branch so coroutine cancellation propagates
        // instead of being reported as a "network" failure.
        throw e
    } catch (e: ClientRequestException) {
        // Reading the error body can itself fail; an empty body is passed on then, so the status
        // alone decides the code.
        val body = runCatching { e.response.bodyAsText() }.getOrDefault("")
        AutopayOutcome.Failure(autopayErrorCode(e.response.status.value, body))
    } catch (e: ServerResponseException) {
        val body = runCatching { e.response.bodyAsText() }.getOrDefault("")
        AutopayOutcome.Failure(autopayErrorCode(e.response.status.value, body))
    } catch (_: Exception) {
        AutopayOutcome.Failure("network")
    }
}
