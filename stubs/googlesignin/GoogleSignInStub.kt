// Stand-in for Google's OAuth sign-in server (accounts.google.com / oauth2.googleapis.com), for the
// desktop browser flow in DesktopGoogleLogin. Point the flow here with
// -Dclubtime.googleOAuthBase=http://127.0.0.1:PORT. It confirms the sign-in of [email] without a real
// account: /auth redirects back to the loopback redirect_uri with a one-time code, and /token trades
// that code (checked against client_id, redirect_uri and the PKCE verifier) for an unsigned ID token.
package stubs.googlesignin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class GoogleSignInStub(private val email: String = "owner@club.test", port: Int = 0) {
    private class Grant(val clientId: String, val redirectUri: String, val challenge: String, val email: String)

    private val grants = ConcurrentHashMap<String, Grant>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/auth") { ex -> ex.use { auth(it) } }
        server.createContext("/token") { ex -> ex.use { token(it) } }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun auth(ex: HttpExchange) {
        val q = parse(ex.requestURI.rawQuery.orEmpty())
        val redirect = q["redirect_uri"].orEmpty()
        if (q["response_type"] != "code" || !redirect.startsWith("http://127.0.0.1:") || q["code_challenge_method"] != "S256") {
            return send(ex, 400, """{"error":"invalid_request"}""")
        }
        val code = UUID.randomUUID().toString()
        // login_hint becomes the signed-in email here; Google treats it only as a hint.
        grants[code] = Grant(q["client_id"].orEmpty(), redirect, q["code_challenge"].orEmpty(), q["login_hint"] ?: email)
        ex.responseHeaders.add("Location", "$redirect?code=$code&state=" + URLEncoder.encode(q["state"].orEmpty(), Charsets.UTF_8))
        ex.sendResponseHeaders(302, -1)
    }

    private fun token(ex: HttpExchange) {
        val f = parse(ex.requestBody.readBytes().decodeToString())
        val grant = f["code"]?.let { grants.remove(it) }
        val verifier = f["code_verifier"].orEmpty()
        if (ex.requestMethod != "POST" || f["grant_type"] != "authorization_code" || grant == null ||
            grant.clientId != f["client_id"] || grant.redirectUri != f["redirect_uri"] || b64(sha256(verifier)) != grant.challenge
        ) return send(ex, 400, """{"error":"invalid_grant"}""")
        val now = System.currentTimeMillis() / 1000
        // The ID token is unsigned (alg none, empty signature part), unlike Google's, which are
        // RS256-signed, so code that checks signatures rejects it.
        val header = b64("""{"alg":"none","typ":"JWT"}""".toByteArray())
        val claims = b64(
            ("""{"iss":"$baseUrl","aud":"${grant.clientId}","sub":"${b64(sha256(grant.email)).take(21)}",""" +
                """"email":"${grant.email}","email_verified":true,"iat":$now,"exp":${now + 3600}}""").toByteArray(),
        )
        send(ex, 200, """{"id_token":"$header.$claims.","token_type":"Bearer","expires_in":3600}""")
    }

    private fun send(ex: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun parse(s: String): Map<String, String> = s.split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
}

/** Args: port (default 8079) and the email to sign in (default owner@club.test); prints the address to pass as -Dclubtime.googleOAuthBase. */
fun main(args: Array<String>) {
    val stub = GoogleSignInStub(args.getOrNull(1) ?: "owner@club.test", args.getOrNull(0)?.toIntOrNull() ?: 8079).start()
    println("Google sign-in stand-in on ${stub.baseUrl} (-Dclubtime.googleOAuthBase=${stub.baseUrl})")
}
