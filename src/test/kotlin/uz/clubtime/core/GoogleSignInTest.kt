/*
 * Runs DesktopGoogleLogin end to end against GoogleSignInStub, whose base URL is passed through a
 * system property that the finally block clears again. The openBrowser callback fetches the
 * consent URL on its own thread with a client that follows redirects. This lets login() receive
 * the redirect on its loopback listener and return the ID token.
 */
package uz.clubtime.core

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.googlesignin.GoogleSignInStub
import uz.clubtime.core.util.DesktopGoogleLogin

/** Desktop Google sign-in: the browser consent lands on the loopback redirect and yields the ID token. */
class GoogleSignInTest {
    @Test
    fun browserFlowReturnsIdToken() {
        val service = GoogleSignInStub(email = "owner@club.test").start()
        System.setProperty("clubtime.googleOAuthBase", service.baseUrl)
        val browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
        try {
            val login = DesktopGoogleLogin(openBrowser = { url ->
                thread { browser.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.discarding()) }
            })
            val idToken = runBlocking { login.login() }.getOrThrow()
            // The claims are the second dot-separated segment of the token, base64url-decoded, so
            // the email claim can be checked as plain text.
            val claims = String(Base64.getUrlDecoder().decode(idToken.split('.')[1]))
            assertTrue("\"email\":\"owner@club.test\"" in claims)
        } finally {
            System.clearProperty("clubtime.googleOAuthBase")
            service.stop()
        }
    }
}
