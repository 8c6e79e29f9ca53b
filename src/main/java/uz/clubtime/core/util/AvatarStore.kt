/*
 * Reads, saves and deletes avatar image files in DesktopProfile.dataDir, turning any I/O failure
 * into a null result or a silent no-op.
 */
package uz.clubtime.core.util

import java.io.File

/** JVM: stores avatars under the profile dir and returns their absolute path. */
class AvatarStore {
    fun read(path: String): ByteArray? = runCatching { File(path).readBytes() }.getOrNull()

    fun save(bytes: ByteArray): String? = runCatching {
        val dir = DesktopProfile.dataDir
        // Each save writes a new timestamped file, and older ones stay until clear removes them.
        val file = File(dir, "avatar_${System.currentTimeMillis()}.jpg")
        file.writeBytes(bytes)
        file.absolutePath
    }.getOrNull()

    fun clear() {
        runCatching {
            DesktopProfile.dataDir.listFiles { f -> f.name.startsWith("avatar_") }
                ?.forEach { it.delete() }
        }
    }
}
