package uz.clubtime.presentation.feature.settings.tuya

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText

import uz.clubtime.core.util.ServerClock
import uz.clubtime.data.remote.dto.TuyaCredentialsDto
import uz.clubtime.data.remote.dto.TuyaVerifyDto
import uz.clubtime.data.remote.dto.TuyaVerifyErrorDto
import uz.clubtime.data.tuya.toLink
import uz.clubtime.domain.model.TuyaLinkState

/**
 * Sends the access id and secret to the backend. On success the saved
 * credentials are persisted locally, the verify summary is shown, device
 * discovery and hint sync are started and the device list is reloaded.
 * Client errors show the verify detail from the response body when it
 * parses, otherwise the mapped failure; server errors fall back to
 * [TuyaFailure.ServerUnreachable].
 */
internal class SubmitTuyaCredentials(
    private val viewModel: TuyaViewModel,
    private val id: String,
    private val secret: String,
) {
    suspend operator fun invoke() {
        try {
            val saved = viewModel.api.putTuyaCredentials(
                TuyaCredentialsDto(id, secret),
            )
            // Stores the values the backend returned rather than the typed id and secret, so local
            // prefs match what the server saved.
            viewModel.prefs.setTuyaAccessId(saved.accessId)
            viewModel.prefs.setTuyaSecret(saved.accessSecret)
            viewModel.prefs.setTuyaRegion(saved.region)
            // Switch codes and countdown specs from an earlier link are cleared so they are not
            // reused with the new credentials.
            viewModel.prefs.setTuyaSwitchCodes(emptyMap())
            viewModel.prefs.setTuyaCountdownSpecs(emptyMap())
            viewModel.prefs.setTuyaSyncedAt(ServerClock.now().toEpochMilliseconds())
            val link = saved.toLink()
            viewModel.prefs.setTuyaLink(link)
            viewModel.setState {
                copy(
                    accessId = saved.accessId,
                    hasSecret = true,
                    link = link,
                    verify = TuyaVerifyDto(
                        status = saved.status ?: TuyaLinkState.UNKNOWN.code,
                        region = saved.region,
                        deviceCount = saved.deviceCount,
                        onlineCount = saved.onlineCount,
                        lastErrorCode = saved.lastErrorCode.orEmpty(),
                        lastError = saved.lastError.orEmpty(),
                    ),
                    saved = true,
                )
            }
            // Discovery and hint sync are started on the app scope so they keep running after this
            // screen goes away.
            viewModel.discovery.ensureStarted(viewModel.appScope)
            viewModel.hintSync.start(viewModel.appScope)
            viewModel.onEvent(TuyaEvent.LoadDevices)
        } catch (t: ClientRequestException) {
            // A client error body may carry a verify detail; when it does, that detail is shown
            // instead of a generic failure.
            val diagnostics = parseDiagnosisDetail(t.response)
            if (diagnostics != null) {
                viewModel.setState { copy(verify = diagnostics) }
            } else {
                viewModel.setState { copy(verifyFailure = with(viewModel) { t.toFailure() }) }
            }
        } catch (t: ServerResponseException) {
            val diagnostics = parseDiagnosisDetail(t.response)
            if (diagnostics != null) {
                viewModel.setState { copy(verify = diagnostics) }
            } else {
                viewModel.setState { copy(verifyFailure = TuyaFailure.ServerUnreachable) }
            }
        } catch (t: Throwable) {
            viewModel.setState { copy(verifyFailure = with(viewModel) { t.toFailure() }) }
        }
        // Runs after every branch, success or any caught error, so the processing flag is always
        // cleared; a cancellation is caught by the Throwable branch too and still reaches here.
        viewModel.setState { copy(verifying = false) }
    }

    /** Reads the error body and returns its verify detail, or null when reading or parsing fails. */
    private suspend fun parseDiagnosisDetail(response: HttpResponse): TuyaVerifyDto? = try {
        // Any failure here, including a missing detail field, yields null so the caller falls back
        // to its own error.
        viewModel.json.decodeFromString(TuyaVerifyErrorDto.serializer(), response.bodyAsText()).detail
    } catch (_: Throwable) {
        null
    }
}
