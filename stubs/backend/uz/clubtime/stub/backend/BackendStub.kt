// Stand-in for the club backend (its real host is a placeholder that can't be reached): a small
// in-memory Ktor server answering exactly the paths TimeClubApi calls, under /api/v1. It keeps
// what each club sends and answers from it, issues and checks bearer tokens, and sends a Date
// header. Sign-in (Telegram, Google, Apple) is confirmed without an outside account. Billing
// answers unpaid: payments stay pending and only a test's own call (markPaid) marks a plan paid;
// promo codes are offered by main's arguments (CODE=PERCENT) or a test's own call (addPromo), and card
// codes read only by a test's own call (lastCardCode).
// Tuya keys are checked against the Tuya cloud at TuyaRegion.base (-Dclubtime.tuya.base: the Tuya stand-in).
// Start: main(port, CODE=PERCENT…); point the program at it with DesktopProfile.enableLocalTest("http://127.0.0.1:PORT").
package uz.clubtime.stub.backend

import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import uz.clubtime.core.analytics.Analytics
import uz.clubtime.core.util.hmacSha256HexUpper
import uz.clubtime.core.util.sha256Hex
import uz.clubtime.data.remote.dto.*
import uz.clubtime.data.tuya.TuyaRegion
import uz.clubtime.data.tuya.parseDevices
import uz.clubtime.domain.model.TuyaLinkState
import java.security.MessageDigest
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

class Fail(val status: HttpStatusCode, val detail: JsonElement) : Exception() {
    constructor(status: HttpStatusCode, detail: String) : this(status, JsonPrimitive(detail))
}

class Ctx(val call: ApplicationCall, val user: Account, val deviceId: String, val club: Club)

class BackendStub {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true }
    private val lock = Mutex()
    val accounts = linkedMapOf<String, Account>()
    val clubs = linkedMapOf<String, Club>()
    private val grants = hashMapOf<String, Grant>()
    private val refreshTokens = hashMapOf<String, Grant>()
    private val telegramNonces = hashMapOf<String, Long>()
    private val revokedDevices = hashSetOf<String>()
    private val promos = linkedMapOf<String, Promo>()

    /** The stand-in's plan catalogue (UZS); Google ids match the store products. */
    val plans = listOf(
        PlanDto("start", "Start", 3, 80_000, 30, googleProductId = "uz.clubtime.sub.start", oneTimePrice = 95_000),
        PlanDto("standart", "Standart", 8, 150_000, 30, googleProductId = "uz.clubtime.sub.standart", oneTimePrice = 180_000),
        PlanDto("pro", "Pro", 15, 300_000, 30, googleProductId = "uz.clubtime.sub.pro", oneTimePrice = 360_000),
        PlanDto("biznes", "Biznes", 50, 0, 0, isLifetime = true, googleProductId = "uz.clubtime.lifetime.biznes", oneTimePrice = 3_600_000),
    )

    private fun now() = System.currentTimeMillis() / 1000
    private fun id() = UUID.randomUUID().toString()
    private fun iso(epochS: Long) = java.time.Instant.ofEpochSecond(epochS).toString()

    /** Test hook, no HTTP route: marks [planCode] paid for the club of [userId] (lifetime, or 30 days). */
    fun markPaid(userId: String, planCode: String) {
        val club = clubs.getValue(accounts.getValue(userId).clubId!!)
        val plan = plans.first { it.code == planCode }
        val bonus = club.orders.values.firstOrNull { it.status == "PENDING" && it.planCode == planCode }?.promoCode?.let { promos[it]?.bonusDays } ?: 0
        club.paidPlan = plan
        club.paidUntil = if (plan.isLifetime) null else now() + (plan.periodDays + bonus) * 86_400L
        club.orders.values.filter { it.status == "PENDING" && it.planCode == planCode }.forEach {
            club.orders[it.id] = it.copy(status = "PAID", paidAt = iso(now()))
        }
    }

    /** Test hook, no HTTP route: offers promo [code] (any case) with [percent] and/or [amount] off the price, or [bonusDays] added. */
    fun addPromo(code: String, percent: Int = 0, amount: Long = 0, bonusDays: Int = 0) {
        promos[code.trim().uppercase()] = Promo(percent, amount, bonusDays)
    }

    /** Test hook, no HTTP route: the one-time code last sent for a card that [userId]'s club is linking. */
    fun lastCardCode(userId: String): String? =
        clubs.getValue(accounts.getValue(userId).clubId!!).pendingCards.values.lastOrNull()?.second

    /** Promo [code] applied to [base] (a bonus-days promo leaves the amount); null for a code not held. */
    private fun promoFor(code: String?, base: Long): PromoCheckResponseDto? {
        val key = code?.trim()?.uppercase() ?: return null
        val p = promos[key] ?: return null
        val discount = if (p.bonusDays > 0) 0 else (base * p.percent / 100 + p.amount).coerceIn(0, base)
        return PromoCheckResponseDto(key, valid = true, discount = discount, finalAmount = base - discount, bonusDays = p.bonusDays)
    }

    fun start(port: Int, wait: Boolean = false): EmbeddedServer<*, *> =
        embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(ContentNegotiation) { json(json) }
            intercept(ApplicationCallPipeline.Plugins) {
                call.response.header(HttpHeaders.Date, DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)))
            }
            routing { route("/api/v1") { routes() } }
        }.start(wait = wait)

    // ── plumbing ──

    private fun Route.open(method: HttpMethod, path: String, body: suspend RoutingContext.() -> Any?) {
        route(path, method) {
            handle {
                try {
                    val out = lock.withLock { body() }
                    if (out == null || out == Unit) call.respond(HttpStatusCode.NoContent) else call.respond(out)
                } catch (f: Fail) {
                    call.respond(f.status, buildJsonObject { put("detail", f.detail) })
                }
            }
        }
    }

    /** Checks the bearer token this server issued; records the calling device. */
    private fun Route.authed(method: HttpMethod, path: String, body: suspend RoutingContext.(Ctx) -> Any?) =
        open(method, path) {
            val token = call.request.header(HttpHeaders.Authorization)?.removePrefix("Bearer ")?.trim()
            val grant = token?.let { grants[it] } ?: throw Fail(HttpStatusCode.Unauthorized, "not_authenticated")
            if ("${grant.userId}/${grant.deviceId}" in revokedDevices) throw Fail(HttpStatusCode.Unauthorized, "session_revoked")
            val user = accounts.getValue(grant.userId)
            val club = user.clubId?.let { clubs[it] } ?: throw Fail(HttpStatusCode.Forbidden, "no_club")
            val dev = club.devices.getOrPut(grant.deviceId) { Device(grant.deviceId) }
            dev.lastSeenAt = now()
            call.request.header("X-Device-Name")?.let { dev.name = it }
            call.request.header("X-Os-Version")?.let { dev.osVersion = it }
            call.request.header("X-App-Version")?.let { dev.appVersion = it }
            if (club.controllerId == null) club.controllerId = grant.deviceId
            body(Ctx(call, user, grant.deviceId, club))
        }

    private fun Route.get(path: String, b: suspend RoutingContext.(Ctx) -> Any?) = authed(HttpMethod.Get, path, b)
    private fun Route.post(path: String, b: suspend RoutingContext.(Ctx) -> Any?) = authed(HttpMethod.Post, path, b)
    private fun Route.put(path: String, b: suspend RoutingContext.(Ctx) -> Any?) = authed(HttpMethod.Put, path, b)
    private fun Route.patch(path: String, b: suspend RoutingContext.(Ctx) -> Any?) = authed(HttpMethod.Patch, path, b)
    private fun Route.delete(path: String, b: suspend RoutingContext.(Ctx) -> Any?) = authed(HttpMethod.Delete, path, b)

    private fun RoutingContext.p(name: String) = call.parameters[name] ?: throw Fail(HttpStatusCode.BadRequest, "missing_$name")
    private fun notFound(what: String): Nothing = throw Fail(HttpStatusCode.NotFound, "${what}_not_found")

    /** Signs in [userKey] (the provider's account id), creating the account and its club on first sight. */
    private fun signIn(call: ApplicationCall, userKey: String, name: String?): AuthResponseDto {
        val isNew = userKey !in accounts
        val acc = accounts.getOrPut(userKey) { Account(userKey, userKey.take(24), name) }
        if (acc.clubId == null) {
            val club = Club(id(), name ?: "Club", acc.id).also { it.members[acc.id] = "owner" }
            clubs[club.id] = club
            acc.clubId = club.id; acc.clubs += club.id
        }
        val grant = Grant(acc.id, call.request.header("X-Device-Id") ?: "unknown")
        revokedDevices -= "${grant.userId}/${grant.deviceId}"
        val access = id(); val refresh = id()
        grants[access] = grant; refreshTokens[refresh] = grant
        return AuthResponseDto(access, refresh, isNew)
    }

    private fun me(ctx: Ctx) = me(ctx.user, ctx.deviceId)
    private fun me(u: Account, deviceId: String): MeDto {
        val club = clubs.getValue(u.clubId!!)
        return MeDto(
            userId = u.id, username = u.username, name = u.name, clubId = club.id, clubName = club.name,
            role = club.members[u.id], language = u.language, theme = u.theme, moneyDecimals = club.moneyDecimals,
            avatarUrl = u.avatar?.let { "avatar://${u.id}" }, isController = club.controllerId == deviceId,
            clubs = u.clubs.map { BranchDto(it, clubs.getValue(it).name, it == club.id) },
        )
    }

    private fun control(ctx: Ctx): ControlStatusDto {
        val c = ctx.club
        val dev = c.controllerId?.let { c.devices[it] }
        return ControlStatusDto(
            deviceId = c.controllerId, deviceName = dev?.name, seenAt = dev?.lastSeenAt,
            openStations = c.rows("stations").values.count { it["snapshot"] is JsonObject },
            isMe = c.controllerId == ctx.deviceId, claimBy = c.claimBy?.let { c.devices[it]?.name ?: it }, claimAt = c.claimAt,
        )
    }

    private fun subscription(c: Club): SubscriptionDto {
        val plan = c.paidPlan
        val active = plan != null && (c.paidUntil == null || c.paidUntil!! > now())
        return SubscriptionDto(
            planCode = plan?.code, planName = plan?.name, maxStations = if (active) plan!!.maxStations else 0,
            expiresAt = c.paidUntil?.let(::iso).orEmpty(), isTrial = false,
            period = plan?.let { if (it.isLifetime) "LIFETIME" else "MONTHLY" }, source = if (plan != null) "ADMIN" else null,
            active = active,
        )
    }

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun Route.routes() {
        // ── sign-in (no outside account: the provider token itself names the account) ──
        open(HttpMethod.Get, "health") { HealthDto(true) }
        open(HttpMethod.Get, "app-version") { AppVersionDto(versionCode = 1, minVersionCode = 1, versionName = "1.0.0") }
        open(HttpMethod.Get, "contacts") { ContactsDto(telegram = "clubtime_support", email = "support@clubtime.local") }
        open(HttpMethod.Post, "auth/telegram/start") {
            val nonce = id(); telegramNonces[nonce] = now()
            TelegramStartDto(nonce, "https://t.me/clubtime_bot?start=$nonce")
        }
        open(HttpMethod.Get, "auth/telegram/poll") {
            val nonce = p("nonce")
            telegramNonces.remove(nonce) ?: throw Fail(HttpStatusCode.NotFound, "nonce_unknown")
            TelegramPollDto(true, signIn(call, "tg-$nonce", null))
        }
        open(HttpMethod.Post, "auth/telegram/sdk") { val r = call.receive<IdTokenRequestDto>(); signIn(call, "tg-${r.idToken}", r.fullName) }
        // A Google or Apple ID token changes at each sign-in (it carries its issue and expiry times), so
        // its `sub` claim names the account; a token with no readable `sub` names it whole.
        open(HttpMethod.Post, "auth/google") { val r = call.receive<IdTokenRequestDto>(); signIn(call, "google-${Analytics.accountOf(r.idToken) ?: r.idToken}", r.fullName) }
        open(HttpMethod.Post, "auth/apple") { val r = call.receive<IdTokenRequestDto>(); signIn(call, "apple-${Analytics.accountOf(r.idToken) ?: r.idToken}", r.fullName) }
        open(HttpMethod.Post, "auth/refresh") {
            val g = refreshTokens.remove(call.receive<RefreshRequestDto>().refreshToken) ?: throw Fail(HttpStatusCode.Unauthorized, "refresh_invalid")
            if ("${g.userId}/${g.deviceId}" in revokedDevices) throw Fail(HttpStatusCode.Unauthorized, "session_revoked")
            val access = id(); val refresh = id()
            grants[access] = g; refreshTokens[refresh] = g
            AuthResponseDto(access, refresh)
        }
        post("auth/logout") { ctx ->
            grants.entries.removeIf { it.value.userId == ctx.user.id && it.value.deviceId == ctx.deviceId }
            refreshTokens.entries.removeIf { it.value.userId == ctx.user.id && it.value.deviceId == ctx.deviceId }
        }
        get("me") { me(it) }
        put("me/profile") { ctx -> val r = call.receive<ProfileRequestDto>(); ctx.user.name = r.name; r.clubName?.let { ctx.club.name = it }; me(ctx) }
        put("me/name") { ctx -> ctx.user.name = call.receive<NameRequestDto>().name; me(ctx) }
        put("me/prefs") { ctx -> val r = call.receive<PrefsRequestDto>(); ctx.user.language = r.language; ctx.user.theme = r.theme }
        put("me/avatar") { ctx -> ctx.user.avatar = call.receive<AvatarRequestDto>().imageBase64 }
        put("club/money-decimals") { ctx ->
            val v = call.receive<MoneyDecimalsRequestDto>().value
            if (ctx.club.rows("sales").isNotEmpty() && v != ctx.club.moneyDecimals) throw Fail(HttpStatusCode.Conflict, "money_decimals_locked")
            ctx.club.moneyDecimals = v
        }
        delete("me") { ctx ->
            accounts.remove(ctx.user.id)
            grants.entries.removeIf { it.value.userId == ctx.user.id }
            refreshTokens.entries.removeIf { it.value.userId == ctx.user.id }
        }
        post("clubs/join") { ctx ->
            val code = call.receive<CodeRequestDto>().code
            val club = clubs.values.firstOrNull { code in it.invites } ?: throw Fail(HttpStatusCode.NotFound, "invite_not_found")
            club.invites.remove(code); club.members[ctx.user.id] = "manager"
            ctx.user.clubs += club.id; ctx.user.clubId = club.id
            me(ctx)
        }
        post("clubs/switch") { ctx ->
            val target = call.receive<SwitchClubRequestDto>().clubId ?: ctx.user.clubs.first()
            if (target !in ctx.user.clubs) throw Fail(HttpStatusCode.Forbidden, "not_a_member")
            ctx.user.clubId = target
            me(ctx)
        }

        // ── branches ──
        get("branches") { ctx -> ctx.user.clubs.map { BranchDto(it, clubs.getValue(it).name, it == ctx.club.id) } }
        post("branches") { ctx ->
            val club = Club(id(), call.receive<BranchCreateRequestDto>().name, ctx.user.id).also { it.members[ctx.user.id] = "owner" }
            clubs[club.id] = club; ctx.user.clubs += club.id
            BranchDto(club.id, club.name)
        }
        post("branches/link-code") { ctx ->
            val code = (100000..999999).random().toString()
            ctx.club.linkCodes[code] = now() + 600
            BranchLinkCodeDto(code, now() + 600)
        }
        post("branches/link") { ctx ->
            val code = call.receive<CodeRequestDto>().code
            val club = clubs.values.firstOrNull { (it.linkCodes[code] ?: 0) > now() } ?: throw Fail(HttpStatusCode.NotFound, "code_not_found")
            club.linkCodes.remove(code)
            if (club.ownerId != ctx.club.ownerId) throw Fail(HttpStatusCode.Forbidden, "other_owner")
            ctx.user.clubs += club.id
            BranchDto(club.id, club.name)
        }
        delete("branches/{id}") { ctx ->
            val id = p("id")
            if (id == ctx.club.id) throw Fail(HttpStatusCode.Conflict, "active_branch")
            if (!ctx.user.clubs.remove(id)) notFound("branch")
        }

        // ── sync ──
        post("sync/push") { ctx ->
            val c = ctx.club
            if (c.controllerId != ctx.deviceId) throw Fail(HttpStatusCode.Conflict, "control_lost")
            val results = call.receive<SyncPushRequestDto>().ops.map { op ->
                val key = op.uid ?: "${ctx.deviceId}#${op.id}"
                if (key in c.appliedOps) return@map SyncOpResultDto(op.id, true)
                val error = runCatching { applyOp(c, op.type, json.parseToJsonElement(op.payload).jsonObject) }
                    .fold({ it }, { "bad_payload" })
                if (error == null) c.appliedOps += key
                SyncOpResultDto(op.id, error == null, error)
            }
            SyncPushResponseDto(results, System.currentTimeMillis())
        }
        get("sync/pull") { ctx ->
            val c = ctx.club
            fun <T> rows(name: String, s: kotlinx.serialization.KSerializer<T>) = c.rows(name).values.mapNotNull {
                runCatching { json.decodeFromJsonElement(s, it) }.getOrNull()
            }
            SyncPullDto(
                stations = rows("stations", StationDto.serializer()), stationTypes = rows("stationTypes", StationTypeDto.serializer()),
                products = rows("products", ProductDto.serializer()), categories = rows("categories", BarCategoryDto.serializer()),
                sales = rows("sales", SaleDto.serializer()), sessionLogs = rows("sessionLogs", SessionLogDto.serializer()),
                expenses = rows("expenses", ExpenseDto.serializer()), debtors = rows("debtors", DebtorDto.serializer()),
                debtEntries = rows("debtEntries", DebtEntryDto.serializer()), shifts = rows("shifts", WorkShiftDto.serializer()),
                rentalItems = rows("rentalItems", RentalItemDto.serializer()), shiftStartedAt = c.shiftStartedAt,
                control = control(ctx), serverTime = System.currentTimeMillis(),
            )
        }
        put("stations/{id}/session") { ctx ->
            if (ctx.club.controllerId != ctx.deviceId) throw Fail(HttpStatusCode.Conflict, "control_lost")
            val id = p("id")
            val row = ctx.club.rows("stations")[id] ?: notFound("station")
            val snap = call.receive<SessionSnapshotRequestDto>().snapshot
            ctx.club.rows("stations")[id] = JsonObject(row - "snapshot" + (snap?.let { mapOf("snapshot" to json.encodeToJsonElement(SessionSnapshotDto.serializer(), it)) } ?: emptyMap()))
        }
        patch("stations/{id}") { ctx ->
            val id = p("id")
            val row = ctx.club.rows("stations")[id] ?: notFound("station")
            val dev = call.receive<UpdateStationRequest>().tuyaDeviceId
            val next = JsonObject(row - "tuyaDeviceId" + (if (dev.isBlank()) emptyMap() else mapOf("tuyaDeviceId" to JsonPrimitive(dev))))
            ctx.club.rows("stations")[id] = next
            json.decodeFromJsonElement(StationDto.serializer(), next)
        }

        // ── control lock ──
        get("control") { control(it) }
        post("control/claim") { ctx ->
            if (ctx.club.controllerId != ctx.deviceId && ctx.club.claimBy != ctx.deviceId) { ctx.club.claimBy = ctx.deviceId; ctx.club.claimAt = now() }
            control(ctx)
        }
        delete("control/claim") { ctx -> if (ctx.club.claimBy == ctx.deviceId) { ctx.club.claimBy = null; ctx.club.claimAt = null } }
        post("control/take") { ctx ->
            val c = ctx.club
            val r = call.receive<TakeControlRequestDto>()
            val holderIdle = c.controllerId?.let { c.devices[it] }?.let { now() - it.lastSeenAt > CONTROLLER_IDLE_S } ?: true
            val claimRipe = c.claimBy == ctx.deviceId && now() - (c.claimAt ?: now()) >= CLAIM_WAIT_S
            if (!(r.force || c.controllerId == ctx.deviceId || holderIdle || claimRipe)) throw Fail(HttpStatusCode.Conflict, "control_busy")
            c.controllerId = ctx.deviceId; c.claimBy = null; c.claimAt = null
            control(ctx)
        }

        // ── reservations ──
        get("reservations") { ctx ->
            val from = call.parameters["from"]?.toLongOrNull(); val to = call.parameters["to"]?.toLongOrNull()
            ctx.club.reservations.values.filter { (from == null || it.startsAt >= from) && (to == null || it.startsAt < to) }
                .sortedBy { it.startsAt }
                .drop(call.parameters["offset"]?.toIntOrNull() ?: 0)
                .take(call.parameters["limit"]?.toIntOrNull() ?: Int.MAX_VALUE)
        }
        post("reservations") { ctx -> saveReservation(ctx.club, id(), call.receive()) }
        put("reservations/{id}") { ctx ->
            val id = p("id"); if (id !in ctx.club.reservations) notFound("reservation")
            saveReservation(ctx.club, id, call.receive())
        }
        post("reservations/{id}/cancel") { ctx ->
            val r = ctx.club.reservations[p("id")] ?: notFound("reservation")
            r.copy(status = "CANCELLED").also { ctx.club.reservations[r.id] = it }
        }
        put("reservations/{id}/status") { ctx ->
            val r = ctx.club.reservations[p("id")] ?: notFound("reservation")
            val req = call.receive<ReservationStatusRequestDto>()
            r.copy(status = req.status, sessionId = req.sessionId ?: r.sessionId).also { ctx.club.reservations[r.id] = it }
        }

        // ── reports and rentals ──
        get("reports/summary") { ctx ->
            val range = p("range")
            val since = when (range) { "today" -> now() - now() % 86_400; "week" -> now() - 7 * 86_400; "month" -> now() - 30 * 86_400; else -> 0L }
            val sales = ctx.club.rows("sales").values.mapNotNull { runCatching { json.decodeFromJsonElement(SaleDto.serializer(), it) }.getOrNull() }
                .filter { it.ts >= since }
            val tables = sales.filter { it.kind == "GAME" }.sumOf { it.amount }
            val total = sales.sumOf { it.amount }
            val games = sales.count { it.kind == "GAME" }
            ReportSummaryDto(
                range, total, tables, sales.filter { it.kind == "BAR" }.sumOf { it.amount }, games,
                if (games > 0) total / games else 0,
                sales.filter { it.kind == "GAME" }.groupBy { it.stationCategory ?: "" }.map { (k, v) -> TypeRevenueDto(k, v.sumOf { it.amount }) },
            )
        }
        get("rental-items") { ctx -> ctx.club.rentalItems.values.map { json.decodeFromJsonElement(RentalItemDto.serializer(), it) } }
        put("rental-items/{id}") { ctx ->
            val dto = call.receive<RentalItemDto>().copy(id = p("id"))
            ctx.club.rentalItems[dto.id] = json.encodeToJsonElement(RentalItemDto.serializer(), dto).jsonObject
        }
        delete("rental-items/{id}") { ctx -> ctx.club.rentalItems.remove(p("id")) ?: notFound("rental_item"); Unit }

        billingRoutes()
        clubRoutes()
    }

    private fun saveReservation(c: Club, id: String, r: ReservationRequestDto): ReservationDto {
        if (r.customerName.isBlank() || r.durationMin < 0) throw Fail(HttpStatusCode.BadRequest, "reservation_invalid")
        // 0 minutes is an open-ended hold: it blocks the station for 12 hours, as the app's rules do.
        fun span(min: Int) = (if (min == 0) 12 * 60 else min) * 60L
        val end = r.startsAt + span(r.durationMin)
        val clash = c.reservations.values.any {
            it.id != id && it.stationId == r.stationId && it.status in ACTIVE_RESERVATION &&
                it.startsAt < end && r.startsAt < it.startsAt + span(it.durationMin)
        }
        if (clash) throw Fail(HttpStatusCode.Conflict, "reservation_clash")
        val old = c.reservations[id]
        return ReservationDto(id, r.stationId, r.customerName, r.phone, r.note, r.startsAt, r.durationMin,
            old?.status ?: "ACTIVE", old?.sessionId, old?.createdAt ?: now()).also { c.reservations[id] = it }
    }

    /** Applies one outbox op to the club's rows; returns an error code when it is refused. */
    private fun applyOp(c: Club, type: String, p: JsonObject): String? {
        fun str(k: String) = (p[k] as? JsonPrimitive)?.contentOrNull
        fun fields(vararg drop: String) = p.filterKeys { it !in drop && p[it] !is kotlinx.serialization.json.JsonNull }
        fun merge(coll: String, id: String, f: Map<String, JsonElement>) {
            val rows = c.rows(coll)
            rows[id] = JsonObject((rows[id] ?: JsonObject(emptyMap())) + f + ("id" to JsonPrimitive(id)))
        }
        fun addStock(by: Int): String? {
            val id = str("productId") ?: return "bad_payload"
            val row = c.rows("products")[id] ?: return "product_not_found"
            merge("products", id, mapOf("stock" to JsonPrimitive(((row["stock"] as? JsonPrimitive)?.intOrNull ?: 0) + by)))
            return null
        }
        fun nested(coll: String, field: String): String? {
            val row = json.parseToJsonElement(str(field) ?: return "bad_payload").jsonObject
            val id = (row["id"] as? JsonPrimitive)?.contentOrNull ?: return "bad_payload"
            c.rows(coll)[id] = row
            return null
        }
        when (type) {
            "CREATE_STATION", "UPDATE_STATION" -> merge("stations", str("stationId") ?: return "bad_payload", fields("stationId"))
            "DELETE_STATION" -> c.rows("stations").remove(str("stationId") ?: return "bad_payload")
            "STOP_SESSION", "VOID_SESSION" -> (str("p_station_id") ?: str("stationId"))?.let { id ->
                c.rows("stations")[id]?.let { c.rows("stations")[id] = JsonObject(it - "snapshot") }
            }
            "TRANSFER_SESSION" -> {
                val st = c.rows("stations")
                val from = st[str("stationId")] ?: return "station_not_found"
                val to = st[str("toStationId")] ?: return "station_not_found"
                from["snapshot"]?.let { snap -> st[str("toStationId")!!] = JsonObject(to + ("snapshot" to snap)) }
                st[str("stationId")!!] = JsonObject(from - "snapshot")
            }
            "START_SESSION", "PAUSE", "RESUME", "SET_CAP", "CHANGE_PLAN", "MANUAL_SESSION" ->
                if (str("stationId") != null && str("stationId") !in c.rows("stations")) return "station_not_found"
            "ADD_BAR" -> {
                if (str("stationId") != null && str("stationId") !in c.rows("stations")) return "station_not_found"
                // A session's bar items come off the product's stock; a negative qty puts units back.
                return addStock(-((p["qty"] as? JsonPrimitive)?.intOrNull ?: 0))
            }
            "CREATE_PRODUCT", "UPDATE_PRODUCT" -> merge("products", str("productId") ?: return "bad_payload", fields("productId"))
            "DELETE_PRODUCT" -> c.rows("products").remove(str("productId") ?: return "bad_payload")
            "RESTOCK" -> return addStock((p["addQty"] as? JsonPrimitive)?.intOrNull ?: 0)
            "UPSERT_CATEGORY" -> merge("categories", str("barCategoryId") ?: return "bad_payload", fields("barCategoryId"))
            "DELETE_CATEGORY" -> c.rows("categories").remove(str("barCategoryId") ?: return "bad_payload")
            "UPSERT_STATION_TYPE", "UPSERT_STATION_TYPE_BY_ID" -> {
                val name = str("typeName") ?: str("name") ?: return "bad_payload"
                merge("stationTypes", str("id") ?: name, fields("typeName") + ("name" to JsonPrimitive(name)))
            }
            "DELETE_STATION_TYPE", "DELETE_STATION_TYPE_BY_ID" -> {
                val key = str("id"); val name = str("typeName") ?: str("name")
                c.rows("stationTypes").entries.removeIf { (k, v) -> k == key || (v["name"] as? JsonPrimitive)?.contentOrNull == name }
            }
            "UPSERT_RENTAL_ITEM" -> merge("rentalItems", str("id") ?: return "bad_payload", fields())
            "DELETE_RENTAL_ITEM" -> c.rows("rentalItems").remove(str("id") ?: return "bad_payload")
            "UPSERT_BATCH" -> merge("batches", str("id") ?: return "bad_payload", fields())
            "DELETE_BATCH" -> c.rows("batches").remove(str("id") ?: return "bad_payload")
            "CREATE_SALE" -> return nested("sales", "sale")
            "CREATE_SESSION_LOG" -> return nested("sessionLogs", "sessionLogJson")
            "UPSERT_EXPENSE" -> return nested("expenses", "expenseJson")
            "UPSERT_DEBTOR" -> return nested("debtors", "debt")
            "UPSERT_DEBT_ENTRY" -> return nested("debtEntries", "debt")
            "UPSERT_SHIFT" -> return nested("shifts", "shiftJson")
            "SHIFT_STATE" -> c.shiftStartedAt = (p["cashRegisterShiftStart"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()
            "NOTIFY_EVENT" -> c.events += str("telegramText") ?: return "bad_payload"
            else -> return "unknown_op"
        }
        return null
    }

    private fun Route.billingRoutes() {
        get("billing/subscription") { subscription(it.club) }
        post("billing/subscription/cancel") { ctx ->
            // Cancelling stops renewal; a paid period runs to its end and a lifetime plan stays.
            ctx.club.orders.values.filter { it.status == "PENDING" }.forEach { ctx.club.orders[it.id] = it.copy(status = "CANCELED") }
            subscription(ctx.club)
        }
        get("billing/plans") { PlansResponseDto(plans, usdRate = 12_600.0, autopay = false, googlePlay = false, store = false) }
        get("billing/orders") { ctx -> ctx.club.orders.values.sortedByDescending { it.createdAt } }
        post("billing/orders/{id}/cancel") { ctx ->
            val o = ctx.club.orders[p("id")] ?: notFound("order")
            if (o.status != "PENDING") throw Fail(HttpStatusCode.Conflict, "order_not_pending")
            ctx.club.orders[o.id] = o.copy(status = "CANCELED")
        }
        post("billing/pay") { ctx ->
            val c = ctx.club
            val r = call.receive<PayRequestDto>()
            val plan = plans.firstOrNull { it.code == r.planCode } ?: notFound("plan")
            if (c.paidPlan?.isLifetime == true) throw Fail(HttpStatusCode.Conflict, "already_lifetime")
            // A one-time payment costs oneTimePrice for monthly and lifetime plans alike (priceMonthly is the autopay price).
            val promo = promoFor(r.promoCode, plan.oneTimePrice)
            val amount = promo?.finalAmount ?: plan.oneTimePrice
            val pending = c.orders.values.firstOrNull { it.status == "PENDING" }
            if (pending != null) {
                if (pending.planCode != plan.code || pending.period != r.period) throw Fail(HttpStatusCode.Conflict, "payment_in_progress")
                return@post PayResponseDto(pending.id, pending.amount, payUrl(pending.id), pending = true, planCode = plan.code)
            }
            if (r.expectedAmount != null && r.expectedAmount != amount) throw Fail(HttpStatusCode.Conflict, "price_changed")
            val order = PaymentOrderDto(id(), "PENDING", r.period, iso(now()), plan.name, amount, source = "CLICK",
                promoCode = promo?.code, planCode = plan.code)
            c.orders[order.id] = order
            PayResponseDto(order.id, amount, payUrl(order.id), planCode = plan.code)
        }
        post("billing/promo/check") {
            val r = call.receive<PromoCheckRequestDto>()
            val plan = plans.firstOrNull { it.code == r.planCode } ?: notFound("plan")
            promoFor(r.code, if (r.autopay) plan.priceMonthly else plan.oneTimePrice) ?: PromoCheckResponseDto(r.code, valid = false)
        }
        post("billing/apple/confirm") { call.receive<AppleConfirmRequestDto>(); throw Fail(HttpStatusCode.Conflict, "apple:pending") }
        post("billing/google/confirm") { call.receive<GoogleConfirmRequestDto>(); throw Fail(HttpStatusCode.Conflict, "google:pending") }
        get("billing/google/account") { GoogleAccountDto(it.user.id) }
        // A local card (HUMO, UZCARD) is linked once the one-time code sent for it comes back
        // (a test reads it through lastCardCode); charges on it stay pending.
        get("billing/cards") { ctx -> ctx.club.cards.values.map { it.copy(isAutopay = it.id == ctx.club.autopay?.card?.id) } }
        post("billing/cards") { ctx ->
            val r = call.receive<CardAddRequestDto>()
            val n = r.number.filter(Char::isDigit)
            val brand = when { n.startsWith("9860") -> "HUMO"; n.startsWith("8600") || n.startsWith("5614") -> "UZCARD"; else -> null }
            if (n.length != 16 || brand == null) throw Fail(HttpStatusCode.UnprocessableEntity, "card_invalid")
            val card = CardDto(id(), "${n.take(4)} \u2022\u2022 ${n.takeLast(4)}", brand, r.expire)
            ctx.club.pendingCards[card.id] = card to (100_000..999_999).random().toString()
            CardAddResponseDto(card.id, phoneMask = "+998 ** *** ** **")
        }
        post("billing/cards/{id}/confirm") { ctx ->
            val (card, code) = ctx.club.pendingCards[p("id")] ?: notFound("card")
            if (call.receive<CardConfirmRequestDto>().otp != code) throw Fail(HttpStatusCode.BadRequest, "otp_invalid")
            ctx.club.pendingCards -= card.id
            ctx.club.cards[card.id] = card
            card
        }
        delete("billing/cards/{id}") { ctx -> ctx.club.cards.remove(p("id")) ?: notFound("card"); Unit }
        get("billing/autopay") { it.club.autopay ?: AutopayDto(enabled = false) }
        post("billing/autopay") { ctx ->
            val r = call.receive<AutopayEnableRequestDto>()
            val plan = plans.firstOrNull { it.code == r.planCode && !it.isLifetime } ?: notFound("plan")
            val card = ctx.club.cards[r.cardId] ?: notFound("card")
            val amount = promoFor(r.promoCode, plan.priceMonthly)?.finalAmount ?: plan.priceMonthly
            val a = AutopayDto(enabled = true, status = "PENDING", planCode = plan.code, amount = amount, card = card)
            ctx.club.autopay = a
            ChargeResultDto("pending", autopay = a)
        }
        put("billing/autopay/card") { ctx ->
            val card = ctx.club.cards[call.receive<AutopayCardRequestDto>().cardId] ?: notFound("card")
            (ctx.club.autopay ?: notFound("autopay")).copy(card = card).also { ctx.club.autopay = it }
        }
        post("billing/autopay/retry") { ctx -> ChargeResultDto(if (ctx.club.autopay == null) "skipped" else "pending", autopay = ctx.club.autopay ?: AutopayDto()) }
        delete("billing/autopay") { ctx -> ctx.club.autopay = null; AutopayDto(enabled = false) }
    }

    private fun payUrl(orderId: String) = "https://pay.clubtime.local/order/$orderId"

    private val tuyaHttp by lazy { HttpClient(Java) }

    /**
     * Asks each region of the Tuya cloud for a token with [r]'s keys; in the region that issues one,
     * counts the project's plugs. Keys no region accepts are refused with the cloud's code and message
     * (a known client id's refusal wins over "clientId is invalid" from the other regions).
     */
    private suspend fun checkTuya(r: TuyaCredentialsDto): TuyaCredentialsDto {
        var refused: TuyaVerifyDto? = null
        for (region in TuyaRegion.entries) {
            val token = runCatching { tuyaGet(region, r, null, "/v1.0/token?grant_type=1") }.getOrElse { continue }
            if (token["success"]?.jsonPrimitive?.booleanOrNull != true) {
                val code = token["code"]?.jsonPrimitive?.contentOrNull.orEmpty()
                val msg = token["msg"]?.jsonPrimitive?.contentOrNull.orEmpty()
                if (refused == null || code != "1005") refused = TuyaVerifyDto(TuyaLinkState.BAD_KEYS.code, region.code, lastErrorCode = code, lastError = msg, code = code, message = msg)
                continue
            }
            val access = token.getValue("result").jsonObject.getValue("access_token").jsonPrimitive.content
            val plugs = parseDevices(tuyaGet(region, r, access, "/v1.0/iot-01/associated-users/devices?size=50")["result"] ?: JsonNull)
            val at = iso(now())
            val status = if (plugs.isEmpty()) TuyaLinkState.NO_DEVICES else TuyaLinkState.OK
            return r.copy(region = region.code, status = status.code, deviceCount = plugs.size, onlineCount = plugs.count { it.online }, checkedAt = at, lastOkAt = at)
        }
        val detail = refused ?: TuyaVerifyDto(TuyaLinkState.NETWORK.code, code = TuyaLinkState.NETWORK.code, message = "Tuya cloud unreachable")
        throw Fail(if (refused == null) HttpStatusCode.BadGateway else HttpStatusCode.BadRequest, json.encodeToJsonElement(TuyaVerifyDto.serializer(), detail))
    }

    /** One signed GET to the Tuya cloud in [region], as TuyaClient signs it. */
    private suspend fun tuyaGet(region: TuyaRegion, r: TuyaCredentialsDto, token: String?, path: String): JsonObject {
        val t = System.currentTimeMillis().toString()
        val sign = hmacSha256HexUpper(r.accessSecret, r.accessId + token.orEmpty() + t + "GET\n${sha256Hex("")}\n\n$path")
        return json.parseToJsonElement(tuyaHttp.get(region.base + path) {
            header("client_id", r.accessId); header("t", t); header("sign", sign); header("sign_method", "HMAC-SHA256")
            token?.let { header("access_token", it) }
        }.bodyAsText()).jsonObject
    }

    private fun Route.clubRoutes() {
        // ── Tuya: keys are checked against the Tuya cloud (TuyaRegion.base) and stored with its counts ──
        put("tuya/credentials") { ctx ->
            val r = call.receive<TuyaCredentialsDto>()
            if (r.accessId.isBlank() || r.accessSecret.isBlank()) throw Fail(HttpStatusCode.BadRequest, "bad_keys")
            checkTuya(r).also { ctx.club.tuya = it }
        }
        post("tuya/verify") { ctx ->
            val r = call.receive<TuyaVerifyRequestDto>()
            val t = ctx.club.tuya
            if (t == null || t.accessId != r.accessId || t.accessSecret != r.accessSecret)
                TuyaVerifyDto("bad_keys", lastErrorCode = "bad_keys", code = "bad_keys", message = "credentials not stored")
            else TuyaVerifyDto(t.status ?: "unknown", t.region, t.deviceCount, t.onlineCount)
        }
        post("tuya/recheck") { ctx ->
            val t = ctx.club.tuya ?: notFound("tuya_credentials")
            TuyaVerifyDto(t.status ?: "unknown", t.region, t.deviceCount, t.onlineCount, t.lastErrorCode.orEmpty(), t.lastError.orEmpty())
        }
        delete("tuya/credentials") { ctx -> ctx.club.tuya = null }
        get("tuya/guide") { TuyaGuideDto() }
        get("tuya/lan-hints") { ctx -> TuyaLanHintsDto(ctx.club.lanHints.values.toList()) }
        put("tuya/lan-hints") { ctx -> call.receive<TuyaLanHintsDto>().devices.forEach { ctx.club.lanHints[it.deviceId] = it } }

        // ── Telegram notifications (no bot here: a recipient counts as connected once added) ──
        get("notify") { ctx ->
            val c = ctx.club
            c.notify.copy(deliverable = c.recipients.values.count { it.connected }, recipientsUsed = c.recipients.size)
        }
        put("notify") { ctx -> ctx.club.notify = ctx.club.notify.copy(enabled = call.receive<NotifyToggleDto>().enabled) }
        patch("notify/events") { ctx ->
            val r = call.receive<NotifyEventsDto>(); val n = ctx.club.notify
            ctx.club.notify = n.copy(
                notifyDevice = r.notifyDevice ?: n.notifyDevice, notifyKirim = r.notifyKirim ?: n.notifyKirim,
                notifyEdit = r.notifyEdit ?: n.notifyEdit, notifySale = r.notifySale ?: n.notifySale,
                sessionOpen = r.sessionOpen ?: n.sessionOpen, sessionClose = r.sessionClose ?: n.sessionClose,
                shiftOpen = r.shiftOpen ?: n.shiftOpen, shiftClose = r.shiftClose ?: n.shiftClose,
            )
        }
        get("notify/recipients") { ctx -> ctx.club.recipients.values.toList() }
        post("notify/recipients") { ctx ->
            val r = call.receive<RecipientRequestDto>()
            if (ctx.club.recipients.size >= ctx.club.notify.recipientsMax) throw Fail(HttpStatusCode.Conflict, "recipient_limit")
            val id = id()
            RecipientDto(id, r.name, r.phone, connected = true, deepLink = "https://t.me/clubtime_bot?start=r_$id").also { ctx.club.recipients[id] = it }
        }
        patch("notify/recipients/{id}") { ctx ->
            val rec = ctx.club.recipients[p("id")] ?: notFound("recipient")
            ctx.club.recipients[rec.id] = rec.copy(name = call.receive<RecipientRequestDto>().name)
        }
        delete("notify/recipients/{id}") { ctx -> ctx.club.recipients.remove(p("id")) ?: notFound("recipient"); Unit }
        post("notify/send") { ctx -> ctx.club.events += call.receive<NotifyEventRequestDto>().text }

        // ── devices and staff ──
        get("devices") { ctx ->
            ctx.club.devices.values.map {
                DeviceRowDto(it.id, it.name, it.id == ctx.club.controllerId, it.id == ctx.deviceId, it.lastSeenAt, it.osVersion, it.appVersion)
            }
        }
        delete("devices/{id}") { ctx ->
            val id = p("id")
            ctx.club.devices.remove(id) ?: notFound("device")
            if (ctx.club.controllerId == id) ctx.club.controllerId = null
            ctx.club.members.keys.forEach { revokedDevices += "$it/$id" }
        }
        get("staff") { ctx ->
            StaffDto(
                ctx.club.members.map { (uid, role) -> StaffMemberDto(uid, accounts[uid]?.name ?: accounts[uid]?.username.orEmpty(), role) },
                ctx.club.invites.map { (code, at) -> StaffInviteDto(code, at) },
            )
        }
        post("staff/invites") { ctx ->
            val code = id().take(8).uppercase()
            ctx.club.invites[code] = now()
            StaffInviteDto(code, now())
        }
        delete("staff/members/{id}") { ctx ->
            val id = p("id")
            if (id == ctx.club.ownerId) throw Fail(HttpStatusCode.Conflict, "owner")
            ctx.club.members.remove(id) ?: notFound("member")
            accounts[id]?.let { a -> a.clubs -= ctx.club.id; if (a.clubId == ctx.club.id) a.clubId = a.clubs.firstOrNull() }
        }
        delete("staff/invites/{code}") { ctx -> ctx.club.invites.remove(p("code")) ?: notFound("invite"); Unit }

        // ── push, PINs, errors ──
        post("push/tokens") { ctx -> val r = call.receive<PushTokenRequestDto>(); ctx.club.pushTokens[r.token] = r.platform }
        post("push/tokens/remove") { ctx -> ctx.club.pushTokens.remove(call.receive<PushTokenRequestDto>().token); Unit }
        put("pins/stock") { ctx ->
            val r = call.receive<StockPinRequestDto>()
            if (ctx.club.pins[r.kind].orEmpty() != r.previousHash) throw Fail(HttpStatusCode.Conflict, "pin_changed")
            if (r.hash.isBlank()) ctx.club.pins.remove(r.kind) else ctx.club.pins[r.kind] = r.hash
            Unit
        }
        put("pins/shift") { ctx ->
            val pin = call.receive<ShiftPinRequestDto>().shiftPin
            if (pin.isNotEmpty() && (pin.length !in 4..6 || !pin.all { it.isDigit() }))
                throw Fail(HttpStatusCode.BadRequest, buildJsonObject { put("code", 400); put("message", "pin_format") })
            ctx.club.shiftPin = pin.ifEmpty { null }
        }
        post("pins/stock/authorize") { ctx ->
            val c = ctx.club
            val hash = c.pins["stock"] ?: throw Fail(HttpStatusCode.NotFound, buildJsonObject { put("code", 404); put("message", "no_pin") })
            if (c.pinFailures >= MAX_PIN_FAILURES) throw Fail(HttpStatusCode.Locked, buildJsonObject { put("code", -3); put("message", "locked") })
            if (sha256("clubtime-stock:" + call.receive<PinAuthorizeRequestDto>().pin) != hash) {
                c.pinFailures++
                throw Fail(HttpStatusCode.Forbidden, buildJsonObject { put("code", -2); put("message", "wrong_pin") })
            }
            c.pinFailures = 0
        }
        // No Telegram bot here: the reset code lands in the club's notification log (events).
        post("pins/reset") { ctx ->
            val c = ctx.club
            val kind = call.receive<PinResetRequestDto>().kind
            c.resetSends.removeIf { now() - it > 600 }
            if (c.resetSends.size >= MAX_RESET_SENDS) throw Fail(HttpStatusCode.TooManyRequests, "too_many_codes")
            c.resetSends += now()
            val code = (100000..999999).random().toString()
            c.resetCode = kind to code
            c.events += "PIN reset code: $code"
            PinResetSentDto("telegram")
        }
        post("pins/reset/confirm") { ctx ->
            val c = ctx.club
            val (kind, code) = c.resetCode ?: notFound("reset_code")
            if (call.receive<CodeRequestDto>().code != code) throw Fail(HttpStatusCode.BadRequest, "code_wrong")
            c.pins.remove(kind); c.resetCode = null; c.pinFailures = 0
            Unit
        }
        post("client-errors") { ctx -> val r = call.receive<ClientErrorDto>(); ctx.club.clientErrors += "${r.title}: ${r.message}" }
    }

    companion object {
        const val CONTROLLER_IDLE_S = 90L
        const val CLAIM_WAIT_S = 30L
        val ACTIVE_RESERVATION = setOf("ACTIVE", "ARRIVED")
        const val MAX_PIN_FAILURES = 5
        const val MAX_RESET_SENDS = 3
    }
}

/**
 * Starts the stand-in on the port given as the first argument (default 8077), offering the promo
 * codes given after it as CODE=PERCENT (CLUB20=20: 20 % off).
 */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8077
    val stub = BackendStub()
    args.drop(1).map { it.split('=') }.forEach { (code, percent) -> stub.addPromo(code, percent = percent.toInt()) }
    println("ClubTime backend stand-in on http://127.0.0.1:$port/api/v1")
    stub.start(port, wait = true)
}
