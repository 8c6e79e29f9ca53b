package uz.clubtime.presentation.feature.onboarding

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

/**
 * Reestr: target id → element bounds.
 */
class CoachRegistry {
    /** Target id bo'yicha indekslangan */
    val bounds: SnapshotStateMap<String, Rect> = mutableStateMapOf()
}
