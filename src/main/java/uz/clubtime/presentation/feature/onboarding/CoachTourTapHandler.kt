package uz.clubtime.presentation.feature.onboarding

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Overlay bosishlarini ushlab qoladi, hech narsa qilmaydi */
private val coachTourTapHandler: PointerInputEventHandler = PointerInputEventHandler { detectTapGestures {} }
