/*
 * Decides whether logout may proceed: an open shift blocks controllers, unsynced records block
 * anyone, and controllers are otherwise allowed with warnings for open tables or a non-empty cart.
 */
package uz.clubtime.domain.usecase

/** Qoida: ochiq smena yoki sinxronlanmagan yozuvlar bo'lsa chiqib bo'lmaydi. */
class CheckLogoutSafetyUseCase {
    operator fun invoke(
        isController: Boolean,
        shiftOpen: Boolean,
        openTables: Int,
        cartNotEmpty: Boolean,
        unsynced: Long,
        syncFailed: Boolean = false,
    ): LogoutDecision {
        // Checked first, so a controller with an open shift and unsynced records gets
        // BlockedShiftOpen.
        if (isController && shiftOpen) return LogoutDecision.BlockedShiftOpen
        if (unsynced > 0) return LogoutDecision.BlockedUnsynced(unsynced, syncFailed)
        // Non-controllers get no warnings, even with openTables = 3.
        if (!isController) return LogoutDecision.Allowed(emptyList())
        val warnings = buildList {
            if (openTables > 0) add(LogoutWarning.OPEN_TABLES)
            if (cartNotEmpty) add(LogoutWarning.CART_NOT_EMPTY)
        }
        return LogoutDecision.Allowed(warnings)
    }
}
