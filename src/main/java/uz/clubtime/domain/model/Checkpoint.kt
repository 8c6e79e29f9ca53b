/*
 * A kotlinx-serializable record of a moment with an optional note, charge and played seconds.
 */
package uz.clubtime.domain.model

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing note becomes empty and a missing charge or playedSec becomes null.
 */
@Serializable
data class Checkpoint(
    val at: Long,
    val note: String = "",
    val charge: Long? = null,
    val playedSec: Long? = null,
)
