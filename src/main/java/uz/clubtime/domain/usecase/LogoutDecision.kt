package uz.clubtime.domain.usecase

/**
 * Исход попытки выхода из учётной записи.
 *
 *  - [BlockedShiftOpen] — смена не закрыта, выход отклонён;
 *  - [BlockedUnsynced] — есть [BlockedUnsynced.count] несинхронизированных изменений;
 *    выход возможен только принудительно, если разрешён [BlockedUnsynced.canForce];
 *  - [Allowed] — можно выйти; [Allowed.warnings] — мягкие предупреждения
 *    (открытые столы, непустая корзина).
 */
sealed interface LogoutDecision {
    /**
     * Unlike BlockedUnsynced, this refusal carries no count and no force flag, so an open shift
     * offers no forced logout.
     */
    data object BlockedShiftOpen : LogoutDecision

    /** [canForce]=true → выход можно выполнить принудительно. */
    data class BlockedUnsynced(val count: Long, val canForce: Boolean = false) : LogoutDecision
    /**
     * An empty warnings list means logout proceeds with nothing to confirm; warnings never block
     * it.
     */
    data class Allowed(val warnings: List<LogoutWarning>) : LogoutDecision
}
