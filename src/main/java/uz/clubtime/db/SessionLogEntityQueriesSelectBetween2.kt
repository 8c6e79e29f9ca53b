/*
 * Maps one selectBetween row to a SessionLogEntity, either from 23 typed column values or from an
 * untyped argument array. The vararg invoke validates the count, converts each slot and delegates
 * to the typed invoke.
 */
package uz.clubtime.db

import kotlin.jvm.functions.FunctionN

/** Row mapper for selectBetween; takes 23 column values and builds a [SessionLogEntity]. */
internal object SessionLogEntityQueriesSelectBetween2 : FunctionN<SessionLogEntity> {
  /**
   * Kept equal to the count the vararg invoke requires.
   */
  override val arity: Int
    get() = 23

  /**
   * Arguments bind to the constructor by position, so endedAt__ fills the endedAt field.
   */
  operator fun invoke(
    id: String,
    stationId: String,
    stationName: String,
    category: String,
    stationType: String,
    startedAt: Long,
    endedAt__: Long,
    durationSec: Long,
    pausedSec: Long,
    plan: String,
    rate: Long,
    timeCharge: Long,
    barTotal: Long,
    discount: Long,
    payMethod: String,
    voided: Long,
    manual: Long,
    recordedAt: Long?,
    sessionUid: String,
    rentalTotal: Long,
    lapsJson: String,
    segmentsJson: String,
    rentalsJson: String,
  ): SessionLogEntity = SessionLogEntity(
    id, stationId, stationName, category, stationType, startedAt, endedAt__,
    durationSec, pausedSec, plan, rate, timeCharge, barTotal, discount, payMethod, voided, manual,
    recordedAt, sessionUid, rentalTotal, lapsJson, segmentsJson, rentalsJson,
  )

  override fun invoke(vararg args: Any?): SessionLogEntity {
    if (args.size != 23) {
      throw IllegalArgumentException("Expected 23 arguments")
    }
    // Numeric slots such as durationSec accept any Number, so a Double 12.9 becomes 12L. Index 17
    // must be null or a Long, and a String slot given another type throws.
    return invoke(
      args[0] as String, args[1] as String, args[2] as String, args[3] as String, args[4] as String,
      (args[5] as Number).toLong(), (args[6] as Number).toLong(), (args[7] as Number).toLong(),
      (args[8] as Number).toLong(), args[9] as String, (args[10] as Number).toLong(),
      (args[11] as Number).toLong(), (args[12] as Number).toLong(), (args[13] as Number).toLong(),
      args[14] as String, (args[15] as Number).toLong(), (args[16] as Number).toLong(), args[17] as Long?,
      args[18] as String, (args[19] as Number).toLong(), args[20] as String, args[21] as String,
      args[22] as String,
    )
  }
}
