/*
 * Keeps the signed-in staff member's club role and branch flags as Compose snapshot state, so UI
 * reading them recomposes when set or setBranch changes them; outside code can read the values but
 * not assign them.
 */
package uz.clubtime.core.util

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Rol sotrudnika v klube. */
object ClubRole {
    const val OWNER = "owner"
    const val MANAGER = "manager"

    /**
     * The JvmName keeps this getter from clashing on the JVM with the isManager() function below.
     */
    @get:JvmName("isManagerValue")
    var isManager: Boolean by mutableStateOf(false)
        private set
    fun isManager(): Boolean = isManager

    fun set(role: String?) {
        // Any other role, including OWNER or null, clears the flag.
        isManager = role == MANAGER
    }

    /** Pravo sozdat' filial. */
    var canBranch: Boolean by mutableStateOf(false)
        private set

    /** Etot klub — filial. */
    @get:JvmName("isBranchValue")
    var isBranch: Boolean by mutableStateOf(false)
        private set
    fun isBranch(): Boolean = isBranch

    /** Imya filiala; tol'ko dlya filiala i tol'ko nepustoe. */
    var branchName: String? by mutableStateOf<String?>(null)
        private set

    fun setBranch(can: Boolean, branch: Boolean, name: String? = null) {
        canBranch = can
        isBranch = branch
        branchName = name?.takeIf { branch && it.isNotBlank() }
    }
}
