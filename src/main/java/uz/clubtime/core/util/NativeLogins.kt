package uz.clubtime.core.util

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

/** Sign-in-with-Apple result. */
data class AppleCredential(val idToken: String, val fullName: String?)

/** Native Apple login: [start] begins it, [results] carries the credential. */
interface AppleNativeLogin {
    val isAvailable: Boolean
    fun start()
    val results: SharedFlow<Result<AppleCredential>>

    /** Starts on subscription so an immediate result is not lost. */
    suspend fun login(): Result<AppleCredential> = results.onSubscription { start() }.first()
}

/** Native Google login; [results] carries the ID token. */
interface GoogleNativeLogin {
    val isAvailable: Boolean
    fun start()
    val results: SharedFlow<Result<String>>

    suspend fun login(): Result<String> = results.onSubscription { start() }.first()
}

/** Brings the app to the front after an external (browser) login. */
interface AppForegrounder {
    fun bringToForeground()
}

/** Multicast lock held during UDP discovery. */
interface LanLock {
    fun acquire()
    fun release()
}

/** Avatar source chooser returned by [rememberAvatarPicker]. */
interface AvatarPicker {
    fun pickFromGallery()
    fun pickFromCamera()
}
