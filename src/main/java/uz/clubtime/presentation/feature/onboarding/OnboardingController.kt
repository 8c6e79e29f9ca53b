package uz.clubtime.presentation.feature.onboarding

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import uz.clubtime.core.analytics.Analytics
import uz.clubtime.core.prefs.AppPreferences

/**
 * Onboarding holati.
 *
 *  - Belgi [AppPreferences.onboardingState]: 0=noma'lum, 1=yangi, 2=eski.
 *  - Birinchi ishga tushirishda (0): kirgan holda → 2, kirmagan holda → 1.
 *
 * [onSignedIn] yangi foydalanuvchi uchun INTRO'ni boshlaydi; [replay] tanishtiruvni
 * qaytadan ko'rsatadi; [startTour] intro → yo'riqqa o'tadi; [finish] tugallaydi.
 */
class OnboardingController(private val prefs: AppPreferences) {

    enum class Phase { NONE, INTRO, TOUR }

    private val _phase = MutableStateFlow(Phase.NONE)
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    /**
     * Birinchi ishga tushirishda YANGI va ESKI foydalanuvchini AJRATISH. Agar allaqachon belgi
     * bo'lsa — keyingi chaqiruvlar no-op.
     */
    fun settle(signedInAtLaunch: Boolean) {
        // Only the unknown state 0 is resolved here, so a stored 1 or 2 is never overwritten on
        // later launches.
        if (prefs.onboardingState == 0) {
            prefs.onboardingState = if (signedInAtLaunch) 2 else 1
        }
    }

    /**
     * Kirishdan keyin: yangi foydalanuvchi bo'lsa va hech qanday faza ochiq bo'lmasa — intro
     * boshlanadi.
     */
    fun onSignedIn() {
        // Requires phase NONE so a running intro or tour is not restarted, and state 1 so users
        // marked 2 never get it automatically.
        if (prefs.onboardingState == 1 && _phase.value == Phase.NONE) {
            _phase.value = Phase.INTRO
            Analytics.event("tutorial_begin")
        }
    }

    /**
     * "Ko'rsatmani yana ko'rish" — introni holatdan qat'i nazar qaytadan ko'rsatadi.
     */
    fun replay() {
        // Unlike onSignedIn, this ignores the stored state, so it works for users already marked
        // 2.
        _phase.value = Phase.INTRO
    }

    /** Intro → yo'riqqa (TOUR) o'tish */
    fun startTour() {
        _phase.value = Phase.TOUR
    }

    /**
     * Tugatish — belgi (prefs → 2) va phase = NONE.
     */
    fun finish() {
        if (prefs.onboardingState == 1) {
            // Faqat yangi foydalanuvchi tugatganda — qayta ko'rishlar hisoblanmaydi.
            Analytics.event("tutorial_complete")
        }
        // Always written, so after any finish, even a replay, onSignedIn will not start the intro
        // again.
        prefs.onboardingState = 2
        _phase.value = Phase.NONE
    }
}
