/*
 * Data shapes for club settings and sign-in: Tuya credentials and device checks, Telegram
 * notification settings and recipients, devices, staff, branches, push and PIN requests, app
 * version checks, auth tokens and the user profile. All of them are kotlinx.serialization data
 * classes. The only logic is toNotifySettings, which converts the server's notification status
 * into the domain NotifySettings model. Fields missing from the JSON take their defaults. Most
 * notification flags default to true, so an answer without one of them reads that event as
 * switched on.
 */
package uz.clubtime.data.remote.dto

import kotlinx.serialization.Serializable
import uz.clubtime.domain.model.NotifySettings

// ── Tuya ──

@Serializable
data class TuyaCredentialsDto(
    val accessId: String,
    val accessSecret: String,
    val region: String? = null,
    val status: String? = null,
    val deviceCount: Int = 0,
    val onlineCount: Int = 0,
    val checkedAt: String? = null,
    val lastOkAt: String? = null,
    val lastErrorCode: String? = null,
    val lastError: String? = null,
)

/**
 * Carries only the id and secret to be checked. Region and status come back in TuyaVerifyDto.
 */
@Serializable
data class TuyaVerifyRequestDto(val accessId: String, val accessSecret: String)

/**
 * on and switchCode are nullable. A device whose answer leaves them out decodes with null, not
 * with false or an empty code.
 */
@Serializable
data class TuyaDeviceDto(
    val id: String,
    val name: String,
    val category: String = "",
    val online: Boolean = false,
    val on: Boolean? = null,
    val switchCode: String? = null,
)

/**
 * Result of a credentials check. Here lastErrorCode and lastError default to empty strings, while
 * TuyaCredentialsDto keeps the same fields nullable. devices is empty when the answer lists none.
 */
@Serializable
data class TuyaVerifyDto(
    val status: String,
    val region: String? = null,
    val deviceCount: Int = 0,
    val onlineCount: Int = 0,
    val lastErrorCode: String = "",
    val lastError: String = "",
    val code: String? = null,
    val message: String? = null,
    val devices: List<TuyaDeviceDto> = emptyList(),
)

/**
 * Holds a TuyaVerifyDto under the detail key. If the body has no detail object, decoding gives
 * null rather than failing.
 */
@Serializable
data class TuyaVerifyErrorDto(val detail: TuyaVerifyDto? = null)

@Serializable
data class TuyaGuideDto(val videoUrl: String = "", val guideUrl: String = "")

/**
 * Every field is required, so an entry missing its ip, version or seenAt fails to decode.
 */
@Serializable
data class TuyaLanHintDto(val deviceId: String, val ip: String, val version: String, val seenAt: String)

@Serializable
data class TuyaLanHintsDto(val devices: List<TuyaLanHintDto> = emptyList())

// ── Telegram notifications ──

@Serializable
data class NotifyStatusDto(
    val enabled: Boolean = false,
    val deliverable: Int = 0,
    val connected: Boolean = false,
    val notifyDevice: Boolean = true,
    val sessionOpen: Boolean = true,
    val sessionClose: Boolean = true,
    val shiftOpen: Boolean = true,
    val shiftClose: Boolean = true,
    val notifyKirim: Boolean = true,
    val notifyEdit: Boolean = true,
    val notifySale: Boolean = true,
    val recipientsUsed: Int = 0,
    val recipientsMax: Int = 10,
)

/**
 * Copies field by field, renaming enabled to ownerTelegram and each notifyX flag to its short
 * name. deliverable and connected are not carried over. Example: a status with enabled=true and
 * notifySale=false gives ownerTelegram=true and sale=false.
 */
fun NotifyStatusDto.toNotifySettings(): NotifySettings = NotifySettings(
    ownerTelegram = enabled,
    device = notifyDevice,
    sessionOpen = sessionOpen,
    sessionClose = sessionClose,
    shiftOpen = shiftOpen,
    shiftClose = shiftClose,
    kirim = notifyKirim,
    edit = notifyEdit,
    sale = notifySale,
    recipientsUsed = recipientsUsed,
    recipientsMax = recipientsMax,
)

@Serializable
data class NotifyToggleDto(val enabled: Boolean)

/** Only the non-null flags are changed. */
@Serializable
data class NotifyEventsDto(
    val notifyDevice: Boolean? = null,
    val notifyKirim: Boolean? = null,
    val notifyEdit: Boolean? = null,
    val notifySale: Boolean? = null,
    val sessionOpen: Boolean? = null,
    val sessionClose: Boolean? = null,
    val shiftOpen: Boolean? = null,
    val shiftClose: Boolean? = null,
)

/**
 * Only id and name are required. A recipient without connected or deepLink decodes as not
 * connected, with an empty link.
 */
@Serializable
data class RecipientDto(
    val id: String,
    val name: String,
    val phone: String? = null,
    val connected: Boolean = false,
    val deepLink: String = "",
    val tgName: String? = null,
    val tgUsername: String? = null,
)

@Serializable
data class RecipientRequestDto(val name: String, val phone: String? = null)

/**
 * All three fields are required, and kind is a free string that the client supplies.
 */
@Serializable
data class NotifyEventRequestDto(val text: String, val kind: String, val clientId: String)

// ── Devices, staff, branches ──

/** [lastSeenAt] is epoch seconds. */
@Serializable
data class DeviceRowDto(
    val deviceId: String,
    val name: String = "",
    val isController: Boolean = false,
    val isMe: Boolean = false,
    val lastSeenAt: Long = 0,
    val osVersion: String? = null,
    val appVersion: String? = null,
)

/**
 * If the server omits role, it decodes as "staff".
 */
@Serializable
data class StaffMemberDto(val id: String, val name: String = "", val role: String = "staff")

@Serializable
data class StaffInviteDto(val code: String, val createdAt: Long = 0)

/**
 * Both lists default to empty, so a club with no members or invites may send an empty object.
 */
@Serializable
data class StaffDto(val members: List<StaffMemberDto> = emptyList(), val invites: List<StaffInviteDto> = emptyList())

@Serializable
data class BranchDto(val id: String, val name: String = "", val isActive: Boolean = false)

/**
 * If the server omits expiresAt, it decodes as 0.
 */
@Serializable
data class BranchLinkCodeDto(val code: String, val expiresAt: Long = 0)

@Serializable
data class BranchCreateRequestDto(val name: String)

@Serializable
data class CodeRequestDto(val code: String)

// ── Push, PINs, misc ──

@Serializable
data class PushTokenRequestDto(val token: String, val platform: String = "")

/**
 * The PIN is sent only as a hash, together with the kind it belongs to. previousHash defaults to
 * an empty string.
 */
@Serializable
data class StockPinRequestDto(val hash: String, val kind: String, val previousHash: String = "")

@Serializable
data class PinResetRequestDto(val kind: String)

@Serializable
data class PinResetSentDto(val sentVia: String)

@Serializable
data class ShiftPinRequestDto(val shiftPin: String)

@Serializable
data class PinAuthorizeRequestDto(val pin: String, val deferAcquire: Boolean = false)

@Serializable
data class ClientErrorDto(val title: String, val message: String)

/**
 * Only versionCode is required. minVersionCode falls back to 0, and the name, url and notes fall
 * back to empty strings.
 */
@Serializable
data class AppVersionDto(
    val versionCode: Int,
    val minVersionCode: Int = 0,
    val versionName: String = "",
    val url: String = "",
    val notes: String = "",
)

/**
 * ok defaults to true, so a response body without the field counts as healthy.
 */
@Serializable
data class HealthDto(val ok: Boolean = true)

// ── Sign-in and profile ──

@Serializable
data class TelegramStartDto(val nonce: String, val deepLink: String)

/** [done] turns true once the login is confirmed; [auth] then carries the tokens. */
@Serializable
data class TelegramPollDto(val done: Boolean = false, val auth: AuthResponseDto? = null)

/**
 * refreshToken may be null. AuthRepositoryImpl.signedIn stores that null as given, while
 * AuthRepositoryImpl.refresh keeps the old refresh token instead. isNew decides the onboarding
 * state that signedIn writes.
 */
@Serializable
data class AuthResponseDto(val accessToken: String, val refreshToken: String? = null, val isNew: Boolean = false)

/** Google / Apple / Telegram-SDK sign-in: the provider's token, and the name Apple gives once. */
@Serializable
data class IdTokenRequestDto(val idToken: String, val fullName: String? = null)

@Serializable
data class RefreshRequestDto(val refreshToken: String)

/**
 * AuthRepositoryImpl.applyMe copies name, clubName, moneyDecimals and role into app state. It
 * reads clubs only to check whether the first entry is active. Only userId is required.
 */
@Serializable
data class MeDto(
    val userId: String,
    val username: String = "",
    val name: String? = null,
    val clubId: String? = null,
    val clubName: String? = null,
    val role: String? = null,
    val language: String? = null,
    val theme: String? = null,
    val moneyDecimals: Int = 0,
    val avatarUrl: String? = null,
    val isController: Boolean = false,
    val clubs: List<BranchDto> = emptyList(),
)

@Serializable
data class ProfileRequestDto(val name: String, val clubName: String? = null)

@Serializable
data class NameRequestDto(val name: String)

@Serializable
data class PrefsRequestDto(val language: String, val theme: String)

/**
 * Sent by AuthRepositoryImpl.setMoneyDecimals. The server may refuse it with 409, which that
 * method reports as LOCKED.
 */
@Serializable
data class MoneyDecimalsRequestDto(val value: Int)

/** [imageBase64] null removes the avatar. */
@Serializable
data class AvatarRequestDto(val imageBase64: String? = null)

/**
 * clubId is whatever AuthRepositoryImpl.switchClub receives, and it may be null.
 */
@Serializable
data class SwitchClubRequestDto(val clubId: String? = null)
