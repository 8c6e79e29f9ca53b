package uz.clubtime.domain.model

import kotlinx.serialization.Serializable

/** Pauza oralig'i. [to] null — hozir ham davom etmoqda. */
@Serializable
data class PauseSpan(val from: Long, val to: Long? = null) {
    /**
     * A span stays open until its end time is set.
     */
    val isOpen: Boolean get() = to == null
}
