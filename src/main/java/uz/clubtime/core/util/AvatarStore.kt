package uz.clubtime.core.util

import java.io.File

/** JVM: stores avatars under the profile dir and returns their absolute path. */
actual class AvatarStore {
    actual fun read(path: String): ByteArray? = runCatching { File(path).readBytes() }.getOrNull()

    /**
     * Any failure (missing dir, disk error) yields null instead of throwing.
     */
    actual fun save(bytes: ByteArray): String? = runCatching {
        val dir = DesktopProfile.dataDir
        // A millisecond timestamp gives each save its own name, so older avatars stay on disk
        // until clear().
        val file = File(dir, "avatar_${System.currentTimeMillis()}.jpg")
        file.writeBytes(bytes)
        file.absolutePath
    }.getOrNull()

    actual fun clear() {
        runCatching {
            // Deletes only files matching the avatar_ prefix that save() writes; other profile
            // files are untouched.
            DesktopProfile.dataDir.listFiles { f -> f.name.startsWith("avatar_") }
                ?.forEach { it.delete() }
        }
    }
}
