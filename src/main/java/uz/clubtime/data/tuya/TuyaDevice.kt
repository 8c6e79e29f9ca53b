package uz.clubtime.data.tuya

import kotlinx.serialization.Serializable

/**
 * on and switchCode are both null or both set, since they come from the same status entry.
 */
@Serializable
data class TuyaDevice(
    val id: String,
    val name: String,
    val category: String,
    val online: Boolean,
    val on: Boolean? = null,
    /** status code of the switch (e.g. `switch`/`switch_1`). */
    val switchCode: String? = null,
    /** Tuya local encryption key. */
    val localKey: String? = null,
)
