/*
 * Turns each autopay and saved-card API request into an AutopayOutcome, so callers get a value or
 * a string error code rather than exceptions, except coroutine cancellation. Every public method
 * builds its request and runs it through one private wrapper. On a 4xx or 5xx, that wrapper passes
 * the status and response body to autopayErrorCode. That function prefers an explicit code in the
 * JSON detail field and otherwise derives one from the status.
 */
package uz.clubtime.data.billing

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.dto.AutopayCardRequestDto
import uz.clubtime.data.remote.dto.AutopayDto
import uz.clubtime.data.remote.dto.AutopayEnableRequestDto
import uz.clubtime.data.remote.dto.CardAddRequestDto
import uz.clubtime.data.remote.dto.CardAddResponseDto
import uz.clubtime.data.remote.dto.CardConfirmRequestDto
import uz.clubtime.data.remote.dto.CardDto
import uz.clubtime.data.remote.dto.ChargeResultDto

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
            // autoRenew is always sent as true.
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
        // Rethrown so cancellation propagates rather than being reported as a network failure by
        // the final catch.
        throw e
    } catch (e: ClientRequestException) {
        // If the body can't be read, an empty string is used and the code comes from the status
        // alone.
        val body = runCatching { e.response.bodyAsText() }.getOrDefault("")
        AutopayOutcome.Failure(autopayErrorCode(e.response.status.value, body))
    } catch (e: ServerResponseException) {
        val body = runCatching { e.response.bodyAsText() }.getOrDefault("")
        // Same mapping as for 4xx; with no usable detail, a 503 yields "unavailable" and a 500
        // yields "server_500".
        AutopayOutcome.Failure(autopayErrorCode(e.response.status.value, body))
    } catch (_: Exception) {
        // The literal equals AutopayErrors.NETWORK.
        AutopayOutcome.Failure("network")
    }
}

/**
 * Парсинг ошибки autopay → типизированный код: тело вида
 * `{"detail": "autopay:<code>"}`, `{"detail": "<code>"}` или `{"detail": {"code": "..."}}`.
 * Если явного кода нет, код выводится из HTTP-статуса [status].
 */
fun autopayErrorCode(status: Int, body: String): String {
    // An empty or non-JSON body, or a root that isn't an object, throws here and leaves detail
    // null.
    val detail = runCatching {
        lenientJson.parseToJsonElement(body).jsonObject["detail"]
    }.getOrNull()
    (detail as? JsonPrimitive)?.contentOrNull?.let { s ->
        if (s.startsWith("autopay:")) return s.removePrefix("autopay:")
        // Example: "autopay:card_expired" gives "card_expired"; "Card not found" contains spaces,
        // so it falls through to the status mapping.
        if (s.isNotBlank() && !s.contains(' ')) return s  // detail без пробелов — уже готовый код
    }
    (detail as? JsonObject)?.get("code")?.jsonPrimitive?.contentOrNull?.let { return it }
    // Reached when detail is missing or yields no code; a 401 is reported with the same code as a
    // transport failure.
    return when (status) {
        401 -> AutopayErrors.NETWORK
        503 -> AutopayErrors.UNAVAILABLE
        422 -> "card_invalid"
        else -> "server_$status"
    }
}

// Терпимый JSON-декодер для разбора тела ошибки.
private val lenientJson = Json { ignoreUnknownKeys = true; isLenient = true }
