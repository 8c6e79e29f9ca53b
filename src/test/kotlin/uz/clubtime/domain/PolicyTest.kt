/*
 * Checks three policy use cases with plain inputs. CheckWritePolicyUseCase decides whether a write
 * may run, given the shift, the subscription and the station limit. CheckLogoutSafetyUseCase
 * decides whether logout is blocked or allowed with warnings. ResolvePlanPriceUseCase turns a
 * promo outcome into a money discount or bonus days.
 */
package uz.clubtime.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import uz.clubtime.domain.model.PromoOutcome
import uz.clubtime.domain.usecase.CheckLogoutSafetyUseCase
import uz.clubtime.domain.usecase.CheckWritePolicyUseCase
import uz.clubtime.domain.usecase.LogoutDecision
import uz.clubtime.domain.usecase.LogoutWarning
import uz.clubtime.domain.usecase.ResolvePlanPriceUseCase
import uz.clubtime.domain.usecase.WriteContext
import uz.clubtime.domain.usecase.WriteDecision
import uz.clubtime.domain.usecase.WriteRequirements

class PolicyTest {
    private val write = CheckWritePolicyUseCase()
    private val logout = CheckLogoutSafetyUseCase()

    @Test
    fun writesNeedAnOpenShiftThenAnActiveSubscription() {
        val closed = WriteContext(shiftOpen = false, subscriptionActive = false)
        val all = WriteRequirements(needsShift = true, needsActiveSub = true)
        assertEquals(WriteDecision.ShiftClosed, write(closed, all)) // the first failing check wins
        assertEquals(WriteDecision.SubscriptionExpired, write(closed.copy(shiftOpen = true), all)) // read-only
        // With no requirements set, even a closed shift and a lapsed subscription allow the write.
        assertEquals(WriteDecision.Allowed, write(closed, WriteRequirements()))
    }

    @Test
    fun addingStationsStopsAtThePlanLimit() {
        val ctx = WriteContext(shiftOpen = true, subscriptionActive = true, stationCount = 9, maxStations = 10)
        // 9 stations plus 2 would make 11, over the limit of 10; adding 1 lands exactly on the
        // limit and passes.
        assertEquals(WriteDecision.StationLimitReached(10), write(ctx, WriteRequirements(addingStations = 2)))
        assertEquals(WriteDecision.Allowed, write(ctx, WriteRequirements(addingStations = 1)))
        // With maxStations 0, five more stations are let through, so 0 sets no limit.
        assertEquals(WriteDecision.Allowed, write(ctx.copy(maxStations = 0), WriteRequirements(addingStations = 5)))
    }

    @Test
    fun logoutIsBlockedByAnOpenShiftOrUnsyncedRecordsAndWarnsOtherwise() {
        // With the first flag true, an open shift blocks logout. With it false, the same open
        // shift does not block; the three unsynced records do, and canForce is set because the
        // sync failed.
        assertEquals(LogoutDecision.BlockedShiftOpen, logout(true, shiftOpen = true, openTables = 0, cartNotEmpty = false, unsynced = 3))
        assertEquals(LogoutDecision.BlockedUnsynced(3, canForce = true),
            logout(false, shiftOpen = true, openTables = 0, cartNotEmpty = false, unsynced = 3, syncFailed = true))
        // Warnings for open tables and a non-empty cart appear only when the first flag is true.
        assertEquals(LogoutDecision.Allowed(emptyList()), logout(false, shiftOpen = false, openTables = 2, cartNotEmpty = true, unsynced = 0))
        assertEquals(LogoutDecision.Allowed(listOf(LogoutWarning.OPEN_TABLES, LogoutWarning.CART_NOT_EMPTY)),
            logout(true, shiftOpen = false, openTables = 2, cartNotEmpty = true, unsynced = 0))
    }

    @Test
    fun planPriceAppliesAValidPromoAsMoneyOffOrBonusDays() {
        val price = ResolvePlanPriceUseCase()
        val off = price(100_000, PromoOutcome("P", valid = true, finalAmount = 80_000))
        // The discount is the base price minus the promo's final amount: 100 000 − 80 000 = 20
        // 000.
        assertEquals(Triple(20_000L, 80_000L, "P"), Triple(off.discountAmount, off.finalAmount, off.promoCode))
        val days = price(100_000, PromoOutcome("D", valid = true, bonusDays = 7))
        // A bonus-days promo leaves the price at the full 100 000.
        assertEquals(Triple(100_000L, 7, true), Triple(days.finalAmount, days.bonusDays, days.isBonusDays))
        assertEquals(null, price(100_000, PromoOutcome("X", valid = false)).promoCode)
        assertEquals(0, price(100_000, PromoOutcome("U", valid = true, finalAmount = 150_000)).discountAmount) // no surcharge
        assertEquals(null, price(-5, PromoOutcome("P", valid = true, finalAmount = 0)).promoCode) // free plan keeps no code
    }
}
