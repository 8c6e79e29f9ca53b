// Stand-in for the club backend (its real host can't be reached): in-memory state of the small
// Ktor server in BackendStub.kt. Sign-in is confirmed without outside accounts; billing answers
// unpaid, payments stay pending, and only a test's own call (markPaid) marks a plan paid.
package uz.clubtime.stub.backend

import kotlinx.serialization.json.JsonObject
import uz.clubtime.data.remote.dto.AutopayDto
import uz.clubtime.data.remote.dto.CardDto
import uz.clubtime.data.remote.dto.NotifyStatusDto
import uz.clubtime.data.remote.dto.PaymentOrderDto
import uz.clubtime.data.remote.dto.PlanDto
import uz.clubtime.data.remote.dto.RecipientDto
import uz.clubtime.data.remote.dto.ReservationDto
import uz.clubtime.data.remote.dto.TuyaCredentialsDto
import uz.clubtime.data.remote.dto.TuyaLanHintDto

class Account(val id: String, var username: String, var name: String? = null) {
    var clubId: String? = null
    val clubs = linkedSetOf<String>()
    var language: String? = null
    var theme: String? = null
    var avatar: String? = null
}

class Device(val id: String) {
    var name = ""
    var lastSeenAt = 0L
    var osVersion: String? = null
    var appVersion: String? = null
}

class Club(val id: String, var name: String, val ownerId: String) {
    val members = linkedMapOf<String, String>()          // userId -> role
    val invites = linkedMapOf<String, Long>()            // code -> createdAt
    val linkCodes = linkedMapOf<String, Long>()          // branch link code -> expiresAt
    /** Synced rows per collection ("stations", "products", …), id -> row as last sent. */
    val rows = linkedMapOf<String, LinkedHashMap<String, JsonObject>>()
    val appliedOps = hashSetOf<String>()
    var shiftStartedAt: Long? = null
    val events = mutableListOf<String>()
    val devices = linkedMapOf<String, Device>()
    var controllerId: String? = null
    var claimBy: String? = null
    var claimAt: Long? = null
    val reservations = linkedMapOf<String, ReservationDto>()
    val rentalItems get() = rows("rentalItems")
    var notify = NotifyStatusDto()
    val recipients = linkedMapOf<String, RecipientDto>()
    val pins = hashMapOf<String, String>()                // kind -> hash
    var shiftPin: String? = null
    var pinFailures = 0
    var resetCode: Pair<String, String>? = null          // kind -> code sent
    val resetSends = mutableListOf<Long>()
    var tuya: TuyaCredentialsDto? = null
    val lanHints = linkedMapOf<String, TuyaLanHintDto>()
    val orders = linkedMapOf<String, PaymentOrderDto>()
    val cards = linkedMapOf<String, CardDto>()
    val pendingCards = linkedMapOf<String, Pair<CardDto, String>>()   // id -> card, one-time code sent
    var autopay: AutopayDto? = null
    var paidPlan: PlanDto? = null
    var paidUntil: Long? = null                           // epoch s; null with a plan = lifetime
    var moneyDecimals = 0
    val clientErrors = mutableListOf<String>()
    val pushTokens = linkedMapOf<String, String>()

    fun rows(name: String) = rows.getOrPut(name) { linkedMapOf() }
}

/** A promo code: [percent] and/or a fixed [amount] off the plan's price, or [bonusDays] added to the plan. */
class Promo(val percent: Int, val amount: Long, val bonusDays: Int)

/** Access token -> who and from which device. */
data class Grant(val userId: String, val deviceId: String)
