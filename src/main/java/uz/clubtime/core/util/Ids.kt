package uz.clubtime.core.util

import java.util.UUID

/** Random client-side id (also used as clientTxUuid). */
fun newId(): String = UUID.randomUUID().toString()
