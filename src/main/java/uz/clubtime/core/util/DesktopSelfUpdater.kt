/*
 * Downloads an installer from a URL into a temp file while reporting fractional progress, then
 * runs a platform-specific install step that replaces the app and ends the JVM. The extension and
 * install path come from the same os.name check that sets supported. A successful call never
 * returns, so only failures come back as a Result.
 */
package uz.clubtime.core.util

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktopda o'z-o'zidan yangilash: yuklab olingan o'rnatuvchini sessiz
 * ishga tushiradi va ilovani yopadi.
 *
 *  - Windows  → `.exe` Inno Setup `/VERYSILENT` → eski ustiga o'rnatadi,
 *               keyin joriy jarayonni chiqaradi.
 *  - macOS    → `.dmg` ni mount qiladi, ichidagi `.app` ni `/Applications`
 *               ga o'rnatadi, keyin yangisini ochadi.
 */
class DesktopSelfUpdater(
    private val http: HttpClient,
) : SelfUpdater {

    private val os = System.getProperty("os.name").lowercase()

    override val supported: Boolean =
        os.contains("win") || os.contains("mac")

    override suspend fun installFrom(
        url: String,
        onProgress: (Float) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Any exception, including error() calls in the install helpers, becomes Result.failure
        // instead of reaching the caller.
        runCatching {
            val ext = when {
                os.contains("win") -> ".exe"
                os.contains("mac") -> ".dmg"
                else -> error("Self-update unsupported OS: $os")
            }
            val tmp = File.createTempFile("clubtime-update-", ext)
            // The body is streamed to disk inside execute, before the response is released.
            http.prepareGet(url).execute { resp ->
                val total = resp.contentLength() ?: -1L
                val ch = resp.bodyAsChannel()
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(256 * 1024)
                    var done = 0L
                    while (true) {
                        // -1 means the channel is closed and 0 means no data yet, so the loop
                        // keeps reading; one full 262,144-byte read of a 1,048,576-byte body
                        // reports 0.25.
                        val n = ch.readAvailable(buf, 0, buf.size)
                        if (n == -1) break
                        if (n > 0) {
                            out.write(buf, 0, n)
                            done += n
                            // Progress 0f..1f, faqat hajm ma'lum bo'lsa
                            if (total > 0) onProgress(done.toFloat() / total)
                        }
                    }
                }
            }
            when {
                os.contains("win") -> installWindows(tmp)
                os.contains("mac") -> installMac(tmp)
            }
        }
    }

    private fun installWindows(setup: File): Nothing {
        ProcessBuilder(setup.absolutePath, "/VERYSILENT", "/SP-", "/NORESTART")
            .start()
        // This short pause lets the installer process start before the JVM exits.
        Thread.sleep(500)
        kotlin.system.exitProcess(0)
    }

    private fun installMac(dmg: File): Nothing {
        val mount = Files.createTempDirectory("clubtime-dmg").toFile()
        // Mounting at a known temp directory lets the .app be found by listing that directory.
        exec("hdiutil", "attach", dmg.absolutePath, "-nobrowse",
            "-quiet", "-mountpoint", mount.absolutePath)
        try {
            val appName = mount.listFiles()
                ?.firstOrNull { it.name.endsWith(".app") }?.name
                ?: error("dmg ichida .app topilmadi")
            val dest = "/Applications/$appName"
            // The old bundle is deleted first so ditto does not merge new files into old ones.
            exec("rm", "-rf", dest)
            exec("ditto", "$mount/$appName", dest)
            // Quarantine atributini olib tashlash (xatosi e'tiborsiz qoldiriladi)
            runCatching { exec("xattr", "-dr", "com.apple.quarantine", dest) }
            // JVM chiqib ketgach detach + yangi ilovani ochadigan
            // detached skript
            ProcessBuilder(
                "/bin/sh", "-c",
                "sleep 1; hdiutil detach '${mount.absolutePath}' -quiet;" +
                    " open -a \"$dest\"",
            ).start()
        } catch (e: Throwable) {
            // The unmount is best-effort, and its own error is dropped so the original exception
            // is rethrown.
            runCatching { exec("hdiutil", "detach", mount.absolutePath, "-quiet") }
            throw e
        }
        Thread.sleep(300)
        kotlin.system.exitProcess(0)
    }

    private fun exec(vararg cmd: String) {
        // Merged output is fully read before waitFor so a full pipe cannot block the command; a
        // nonzero exit raises an error with the first 200 characters.
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.readBytes().decodeToString()
        if (p.waitFor() != 0) {
            error("${cmd.joinToString(" ")} -> ${out.take(200)}")
        }
    }
}
