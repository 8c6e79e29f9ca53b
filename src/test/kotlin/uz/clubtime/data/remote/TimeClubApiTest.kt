/*
 * Runs TimeClubApi over a real Ktor client against BackendStub. setUp picks a free port, starts
 * the stub, points ApiConfig.baseUrlOverride at it, and builds the client over a fresh preferences
 * node through TokenStore, so no test sees another test's tokens. tearDown undoes each of these
 * steps. The tests cover Telegram sign-in followed by a profile fetch, refusal without a token in
 * both the throwing and the callback call styles, and how a payment conflict reaches
 * SubscriptionManager.
 */
package uz.clubtime.data.remote

import com.russhwolf.settings.PreferencesSettings
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.ClientRequestException
import io.ktor.server.engine.EmbeddedServer
import java.net.ServerSocket
import java.util.UUID
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import uz.clubtime.core.network.ApiConfig
import uz.clubtime.core.network.TokenStore
import uz.clubtime.core.network.createHttpClient
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.billing.SubscriptionManager.PayResult
import uz.clubtime.data.remote.api.ApiResult
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.stub.backend.BackendStub

/** TimeClubApi against the backend stand-in, started per test on a free port. */
class TimeClubApiTest {
    private val stub = BackendStub()
    private lateinit var server: EmbeddedServer<*, *>
    private lateinit var node: Preferences
    private lateinit var prefs: AppPreferences
    private lateinit var tokens: TokenStore
    private lateinit var client: HttpClient
    private lateinit var api: TimeClubApi

    @BeforeTest
    fun setUp() {
        // Opening a socket on port 0 yields a free port number; the socket is closed so the stub
        // can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        server = stub.start(port)
        ApiConfig.baseUrlOverride = "http://127.0.0.1:$port/api/v1"
        node = Preferences.userRoot().node("clubtime-api-test-${UUID.randomUUID()}")
        prefs = AppPreferences(PreferencesSettings(node)).also { uz.clubtime.core.util.ServerClock.attach(it) }
        tokens = TokenStore(prefs)
        client = createHttpClient(Java.create(), tokens, prefs)
        api = TimeClubApi(client)
    }

    @AfterTest
    fun tearDown() {
        client.close()
        server.stop(0, 0)
        // baseUrlOverride is shared global state, so it is reset here to keep later tests from
        // calling a stopped server.
        ApiConfig.baseUrlOverride = null
        node.removeNode()
    }

    @Test
    fun telegramSignInThenProfile() = runBlocking {
        val start = api.telegramStart()
        val poll = api.telegramPoll(start.nonce)
        assertTrue(poll.done)
        // The test polls only once, so the stub must report done at once. The returned tokens are
        // then stored so that getMe is sent authenticated.
        tokens.set(poll.auth!!.accessToken, poll.auth!!.refreshToken)
        val me = api.getMe()
        assertEquals("owner", me.role)
        assertEquals(listOf(me.clubId), me.clubs.map { it.id })
        assertTrue(me.isController)
    }

    @Test
    fun callWithoutTokenIsRefused() = runBlocking {
        // No tokens were set on this fresh node, so getMe throws ClientRequestException carrying
        // the 401 response.
        val e = assertFailsWith<ClientRequestException> { api.getMe() }
        assertEquals(401, e.response.status.value)
        // The callback-style calls hand the same refusal back as an ApiResult.Error.
        val ack = CompletableDeferred<ApiResult<Unit>>()
        api.setShiftPin("1234") { ack.complete(it) }
        assertEquals(401, assertIs<ApiResult.Error>(ack.await()).httpCode)
    }

    @Test
    fun payConflictReachesSubscriptionManagerAsBlocked() = runBlocking {
        val auth = api.loginWithGoogle("owner-google")
        tokens.set(auth.accessToken, auth.refreshToken)
        val manager = SubscriptionManager(api, prefs)
        assertIs<PayResult.OpenUrl>(manager.pay("start", lifetime = false))
        // The first order stays pending, so another plan is refused with 409 payment_in_progress.
        assertEquals(PayResult.Blocked("payment_in_progress"), manager.pay("pro", lifetime = false))
        manager.refresh()
        // After refresh the plan code is still null, because the only order placed is still
        // pending.
        assertEquals(null, manager.state.value.planCode)
    }
}
