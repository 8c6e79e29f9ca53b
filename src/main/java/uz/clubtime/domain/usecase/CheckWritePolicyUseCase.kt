package uz.clubtime.domain.usecase

/**
 * Yozish amalidan oldin tekshiruv: kerak bo'lsa ochiq smena, faol obuna
 * va tarif bo'yicha stollar chegarasi (maxStations > 0 bo'lsa).
 */
class CheckWritePolicyUseCase {
    operator fun invoke(ctx: WriteContext, req: WriteRequirements): WriteDecision = when {
        // Checks run in order and only the first failure is reported.
        req.needsShift && !ctx.shiftOpen -> WriteDecision.ShiftClosed
        req.needsActiveSub && !ctx.subscriptionActive -> WriteDecision.SubscriptionExpired
        // A maxStations of 0 or less means no limit. Adding 2 to 9 stations with a limit of 10 is
        // rejected.
        req.addingStations > 0 && ctx.maxStations > 0 &&
            ctx.stationCount + req.addingStations > ctx.maxStations ->
            WriteDecision.StationLimitReached(ctx.maxStations)
        else -> WriteDecision.Allowed
    }
}
