package uz.clubtime.data.remote.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import uz.clubtime.core.network.ApiConfig
import uz.clubtime.data.remote.dto.*
import java.util.concurrent.CancellationException

/**
 * Typed client of the club backend at [ApiConfig.baseUrl]; one HTTP call per method. The client
 * is built by `createHttpClient` (expectSuccess): a non-2xx answer throws Ktor's
 * ClientRequestException / ServerResponseException, whose body is `{"detail": …}`.
 */
class TimeClubApi(
    private val client: HttpClient,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private fun url(path: String) = "${ApiConfig.baseUrl.trimEnd('/')}/$path"

    // ── Sign-in and profile ──
    suspend fun telegramStart(): TelegramStartDto = client.post(url("auth/telegram/start")).body()
    suspend fun telegramPoll(nonce: String): TelegramPollDto =
        client.get(url("auth/telegram/poll")) { parameter("nonce", nonce) }.body()
    suspend fun loginWithTelegramSdk(idToken: String): AuthResponseDto =
        client.post(url("auth/telegram/sdk")) { setBody(IdTokenRequestDto(idToken)) }.body()
    suspend fun loginWithGoogle(idToken: String): AuthResponseDto =
        client.post(url("auth/google")) { setBody(IdTokenRequestDto(idToken)) }.body()
    suspend fun loginWithApple(idToken: String, fullName: String?): AuthResponseDto =
        client.post(url("auth/apple")) { setBody(IdTokenRequestDto(idToken, fullName)) }.body()
    suspend fun refreshToken(refreshToken: String): AuthResponseDto =
        client.post(url("auth/refresh")) { setBody(RefreshRequestDto(refreshToken)) }.body()
    suspend fun logout() { client.post(url("auth/logout")) }
    suspend fun getMe(): MeDto = client.get(url("me")).body()
    suspend fun setProfile(name: String, clubName: String?): MeDto =
        client.put(url("me/profile")) { setBody(ProfileRequestDto(name, clubName)) }.body()
    suspend fun setName(name: String): MeDto = client.put(url("me/name")) { setBody(NameRequestDto(name)) }.body()
    suspend fun pushPrefs(language: String, theme: String) {
        client.put(url("me/prefs")) { setBody(PrefsRequestDto(language, theme)) }
    }
    /** 409 `money_decimals_locked` once the club has sales. */
    suspend fun setMoneyDecimals(value: Int) {
        client.put(url("club/money-decimals")) { setBody(MoneyDecimalsRequestDto(value)) }
    }
    suspend fun pushAvatar(imageBase64: String?) {
        client.put(url("me/avatar")) { setBody(AvatarRequestDto(imageBase64)) }
    }
    suspend fun deleteAccount() { client.delete(url("me")) }
    suspend fun joinClub(code: String): MeDto = client.post(url("clubs/join")) { setBody(CodeRequestDto(code)) }.body()
    suspend fun switchClub(clubId: String?): MeDto =
        client.post(url("clubs/switch")) { setBody(SwitchClubRequestDto(clubId)) }.body()

    // ── Branches ──
    suspend fun getBranches(): List<BranchDto> = client.get(url("branches")).body()
    suspend fun createBranch(name: String): BranchDto =
        client.post(url("branches")) { setBody(BranchCreateRequestDto(name)) }.body()
    suspend fun linkBranch(code: String): BranchDto =
        client.post(url("branches/link")) { setBody(CodeRequestDto(code)) }.body()
    suspend fun removeBranch(clubId: String) { client.delete(url("branches/$clubId")) }
    suspend fun createBranchLinkCode(): BranchLinkCodeDto = client.post(url("branches/link-code")).body()

    // ── Sync and control lock ──
    /** Sends outbox rows in order; 409 `control_lost` when another device holds control. */
    suspend fun pushOps(ops: List<SyncOpDto>): SyncPushResponseDto =
        client.post(url("sync/push")) { setBody(SyncPushRequestDto(ops)) }.body()
    suspend fun pull(): SyncPullDto = client.get(url("sync/pull")).body()
    /** The live session of a station; null closes it on the server. */
    suspend fun putSessionSnapshot(stationId: String, snapshot: SessionSnapshotDto?) {
        client.put(url("stations/$stationId/session")) { setBody(SessionSnapshotRequestDto(snapshot)) }
    }
    suspend fun updateStation(id: String, req: UpdateStationRequest): StationDto =
        client.patch(url("stations/$id")) { setBody(req) }.body()
    suspend fun getControlStatus(): ControlStatusDto = client.get(url("control")).body()
    suspend fun claimControl(): ControlStatusDto = client.post(url("control/claim")).body()
    suspend fun cancelClaim() { client.delete(url("control/claim")) }
    /** 409 `control_busy` while the controller is active and no claim has waited long enough. */
    suspend fun takeControl(force: Boolean = false, pendingOps: Int? = null): ControlStatusDto =
        client.post(url("control/take")) { setBody(TakeControlRequestDto(force, pendingOps)) }.body()

    // ── Reservations (times in epoch seconds) ──
    suspend fun getReservations(from: Long? = null, to: Long? = null, limit: Int? = null, offset: Int? = null): List<ReservationDto> =
        client.get(url("reservations")) {
            from?.let { parameter("from", it) }; to?.let { parameter("to", it) }
            limit?.let { parameter("limit", it) }; offset?.let { parameter("offset", it) }
        }.body()
    /** 409 `reservation_clash` when the station is already booked then. */
    suspend fun createReservation(req: ReservationRequestDto): ReservationDto =
        client.post(url("reservations")) { setBody(req) }.body()
    suspend fun updateReservation(id: String, req: ReservationRequestDto): ReservationDto =
        client.put(url("reservations/$id")) { setBody(req) }.body()
    suspend fun cancelReservation(id: String): ReservationDto = client.post(url("reservations/$id/cancel")).body()
    suspend fun setReservationStatus(id: String, status: String, sessionId: String? = null): ReservationDto =
        client.put(url("reservations/$id/status")) { setBody(ReservationStatusRequestDto(status, sessionId)) }.body()

    // ── Reports and rentals ──
    suspend fun reportSummary(range: String): ReportSummaryDto =
        client.get(url("reports/summary")) { parameter("range", range) }.body()
    suspend fun getRentalItems(): List<RentalItemDto> = client.get(url("rental-items")).body()
    suspend fun putRentalItem(id: String, dto: RentalItemDto) { client.put(url("rental-items/$id")) { setBody(dto) } }
    suspend fun deleteRentalItem(id: String) { client.delete(url("rental-items/$id")) }

    // ── Billing ──
    suspend fun getSubscription(): SubscriptionDto = client.get(url("billing/subscription")).body()
    suspend fun cancelSubscription(): SubscriptionDto = client.post(url("billing/subscription/cancel")).body()
    suspend fun getPlans(): PlansResponseDto = client.get(url("billing/plans")).body()
    suspend fun getOrders(): List<PaymentOrderDto> = client.get(url("billing/orders")).body()
    suspend fun cancelOrder(orderId: String) { client.post(url("billing/orders/$orderId/cancel")) }
    /** 409 with a detail code: `already_lifetime`, `payment_in_progress`, `change_plan_disable_first`, `price_changed`. */
    suspend fun pay(req: PayRequestDto): PayResponseDto = client.post(url("billing/pay")) { setBody(req) }.body()
    suspend fun checkPromo(req: PromoCheckRequestDto): PromoCheckResponseDto =
        client.post(url("billing/promo/check")) { setBody(req) }.body()
    suspend fun appleConfirm(req: AppleConfirmRequestDto) { client.post(url("billing/apple/confirm")) { setBody(req) } }
    suspend fun googleConfirm(req: GoogleConfirmRequestDto) { client.post(url("billing/google/confirm")) { setBody(req) } }
    suspend fun googleAccount(): GoogleAccountDto = client.get(url("billing/google/account")).body()
    suspend fun getContacts(): ContactsDto = client.get(url("contacts")).body()

    // ── Cards and autopay ──
    suspend fun getCards(): List<CardDto> = client.get(url("billing/cards")).body()
    suspend fun addCard(req: CardAddRequestDto): CardAddResponseDto = client.post(url("billing/cards")) { setBody(req) }.body()
    suspend fun confirmCard(cardId: String, req: CardConfirmRequestDto): CardDto =
        client.post(url("billing/cards/$cardId/confirm")) { setBody(req) }.body()
    suspend fun deleteCard(cardId: String) { client.delete(url("billing/cards/$cardId")) }
    suspend fun getAutopay(): AutopayDto = client.get(url("billing/autopay")).body()
    suspend fun enableAutopay(req: AutopayEnableRequestDto): ChargeResultDto =
        client.post(url("billing/autopay")) { setBody(req) }.body()
    suspend fun changeAutopayCard(req: AutopayCardRequestDto): AutopayDto =
        client.put(url("billing/autopay/card")) { setBody(req) }.body()
    suspend fun retryAutopay(): ChargeResultDto = client.post(url("billing/autopay/retry")).body()
    suspend fun disableAutopay(): AutopayDto = client.delete(url("billing/autopay")).body()

    // ── Tuya ──
    suspend fun putTuyaCredentials(dto: TuyaCredentialsDto): TuyaCredentialsDto =
        client.put(url("tuya/credentials")) { setBody(dto) }.body()
    suspend fun verifyTuyaCredentials(accessId: String, secret: String): TuyaVerifyDto =
        client.post(url("tuya/verify")) { setBody(TuyaVerifyRequestDto(accessId, secret)) }.body()
    suspend fun recheckTuyaCredentials(): TuyaVerifyDto = client.post(url("tuya/recheck")).body()
    suspend fun deleteTuyaCredentials() { client.delete(url("tuya/credentials")) }
    suspend fun getTuyaGuide(): TuyaGuideDto = client.get(url("tuya/guide")).body()
    suspend fun getTuyaLanHints(): TuyaLanHintsDto = client.get(url("tuya/lan-hints")).body()
    suspend fun putTuyaLanHints(dto: TuyaLanHintsDto) { client.put(url("tuya/lan-hints")) { setBody(dto) } }

    // ── Telegram notifications ──
    suspend fun getNotifyStatus(): NotifyStatusDto = client.get(url("notify")).body()
    suspend fun toggleNotify(on: Boolean) { client.put(url("notify")) { setBody(NotifyToggleDto(on)) } }
    suspend fun toggleNotifyEvents(
        notifyDevice: Boolean? = null, notifyKirim: Boolean? = null, notifyEdit: Boolean? = null,
        notifySale: Boolean? = null, sessionOpen: Boolean? = null, sessionClose: Boolean? = null,
        shiftOpen: Boolean? = null, shiftClose: Boolean? = null,
    ) {
        client.patch(url("notify/events")) {
            setBody(NotifyEventsDto(notifyDevice, notifyKirim, notifyEdit, notifySale, sessionOpen, sessionClose, shiftOpen, shiftClose))
        }
    }
    suspend fun getRecipients(): List<RecipientDto> = client.get(url("notify/recipients")).body()
    /** 409 `recipient_limit` when the club has no free slot. */
    suspend fun addRecipient(name: String, phone: String?): RecipientDto =
        client.post(url("notify/recipients")) { setBody(RecipientRequestDto(name, phone)) }.body()
    suspend fun updateRecipient(id: String, name: String) {
        client.patch(url("notify/recipients/$id")) { setBody(RecipientRequestDto(name)) }
    }
    suspend fun deleteRecipient(id: String) { client.delete(url("notify/recipients/$id")) }
    suspend fun notifyEvent(text: String, kind: String = "event", clientId: String = java.util.UUID.randomUUID().toString()) {
        client.post(url("notify/send")) { setBody(NotifyEventRequestDto(text, kind, clientId)) }
    }

    // ── Devices and staff ──
    suspend fun getDevices(): List<DeviceRowDto> = client.get(url("devices")).body()
    suspend fun forgetDevice(deviceId: String) { client.delete(url("devices/$deviceId")) }
    suspend fun getStaff(): StaffDto = client.get(url("staff")).body()
    suspend fun createStaffInvite(): StaffInviteDto = client.post(url("staff/invites")).body()
    suspend fun removeStaffMember(id: String) { client.delete(url("staff/members/$id")) }
    suspend fun revokeStaffInvite(code: String) { client.delete(url("staff/invites/$code")) }

    // ── Push, PINs, misc ──
    suspend fun registerDevice(token: String, platform: String) {
        client.post(url("push/tokens")) { setBody(PushTokenRequestDto(token, platform)) }
    }
    suspend fun unregisterDevice(token: String) {
        client.post(url("push/tokens/remove")) { setBody(PushTokenRequestDto(token)) }
    }
    /** [previousHash] must match the hash the server holds (blank when none); a blank [hash] removes the PIN. */
    suspend fun setStockPin(hash: String, kind: String, previousHash: String) {
        client.put(url("pins/stock")) { setBody(StockPinRequestDto(hash, kind, previousHash)) }
    }
    /** Sends a PIN reset code to the owner; returns the channel it went through. 429 when asked too often. */
    suspend fun sendPinResetCode(kind: String): String =
        client.post(url("pins/reset")) { setBody(PinResetRequestDto(kind)) }.body<PinResetSentDto>().sentVia
    /** Removes the PIN the code was sent for; 400 for a wrong code, 404 when none was sent. */
    suspend fun confirmPinResetCode(code: String) {
        client.post(url("pins/reset/confirm")) { setBody(CodeRequestDto(code)) }
    }
    fun setShiftPin(shiftPin: String, commit: (ApiResult<Unit>) -> Unit) {
        scope.launch { commit(result { client.put(url("pins/shift")) { setBody(ShiftPinRequestDto(shiftPin)) }; Unit }) }
    }
    /** Checks the stock PIN; [onResult] gets null when authorised. */
    fun authorizeStockPin(pin: String, deferAcquire: Boolean, onResult: (ApiResult.Error?) -> Unit) {
        scope.launch {
            val r = result { client.post(url("pins/stock/authorize")) { setBody(PinAuthorizeRequestDto(pin, deferAcquire)) }; Unit }
            onResult(r as? ApiResult.Error)
        }
    }
    /** Error report; best-effort, never throws. */
    fun clientError(title: String, message: String) {
        scope.launch { runCatching { client.post(url("client-errors")) { setBody(ClientErrorDto(title, message)) } } }
    }
    /** True when the backend answers. */
    suspend fun health(): Boolean = client.get(url("health")).body<HealthDto>().ok
    suspend fun getAppVersion(platform: String): AppVersionDto =
        client.get(url("app-version")) { parameter("platform", platform) }.body()

    /** Runs [block] into an [ApiResult]: HTTP errors keep status and detail, no answer gives -1. */
    private suspend fun <T> result(block: suspend () -> T): ApiResult<T> = try {
        ApiResult.Ok(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: ResponseException) {
        val status = e.response.status.value
        val detail = runCatching { errorJson.parseToJsonElement(e.response.bodyAsText()).jsonObject["detail"] }.getOrNull()
        val message = (detail as? JsonPrimitive)?.contentOrNull
            ?: (detail as? JsonObject)?.get("message")?.jsonPrimitive?.contentOrNull.orEmpty()
        val code = (detail as? JsonObject)?.get("code")?.jsonPrimitive?.intOrNull ?: status
        ApiResult.Error(message, status, code)
    } catch (e: Exception) {
        ApiResult.Error(e.message.orEmpty(), -1, -1)
    }

    private companion object {
        val errorJson = Json { ignoreUnknownKeys = true; isLenient = true }
    }
}
