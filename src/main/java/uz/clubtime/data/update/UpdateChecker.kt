/*
 * Holds the current update prompt in a state flow, fetching this platform's version record from
 * the API and turning it into a prompt with decidePrompt. The background check is throttled by
 * lastCheckMs unless forced. The manual check ignores both the throttle and the stored skipped
 * code. postpone stores the shown versionCode as skipped before clearing the prompt. A failed
 * fetch leaves the prompt unchanged.
 */
package uz.clubtime.data.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.appPlatform
import uz.clubtime.core.util.appVersionCode
import uz.clubtime.data.remote.api.TimeClubApi

class UpdateChecker(
    private val api: TimeClubApi,
    private val prefs: AppPreferences,
) {
    enum class ManualResult { UPDATE_FOUND, UP_TO_DATE, FAILED }

    private val _prompt = MutableStateFlow<UpdatePrompt?>(null)
    val prompt: StateFlow<UpdatePrompt?> = _prompt.asStateFlow()

    private var lastCheckMs = 0L

    /** Orqa-fonli tekshiruv. [force] bo'lmasa, interval o'tmaguncha qayta so'ralmaydi.
     *  Tarmoq xatolari indamay o'tkaziladi. */
    suspend fun check(force: Boolean = false, recordCooldown: Boolean = true) {
        val now = Clock.System.now().toEpochMilliseconds()
        // lastCheckMs starts at 0, so the first call always passes; a call 5 hours after a
        // recorded check returns here.
        if (!force && now - lastCheckMs < MIN_INTERVAL_MS) return
        val dto = runCatching { api.getAppVersion(appPlatform()) }.getOrNull() ?: return
        // Set only after a successful fetch, so failures are retried on the next call.
        if (recordCooldown) lastCheckMs = now
        val current = appVersionCode()
        _prompt.value = decidePrompt(current, dto, prefs.updateSkippedCode)
    }

    /**
     * Qo'lda tekshirish: interval ham, o'tkazib yuborilgan versiya ham hisobga olinmaydi.
     * Topilgan taklif [prompt]ga ham yoziladi.
     */
    suspend fun checkManual(): ManualResult {
        val dto = runCatching { api.getAppVersion(appPlatform()) }.getOrNull() ?: return ManualResult.FAILED
        lastCheckMs = Clock.System.now().toEpochMilliseconds()
        // Passing -1 lets an already postponed OPTIONAL update show again.
        val prompt = decidePrompt(appVersionCode(), dto, skipped = -1)
        _prompt.value = prompt
        return if (prompt != null) ManualResult.UPDATE_FOUND else ManualResult.UP_TO_DATE
    }

    fun postpone() {
        // Later background checks hide OPTIONAL updates whose versionCode is at or below this
        // stored code.
        _prompt.value?.let { prefs.updateSkippedCode = it.versionCode }
        _prompt.value = null
    }

    private companion object {
        const val MIN_INTERVAL_MS = 6L * 60 * 60 * 1000   // 6 soat
    }
}
