/*
 * Builds a SessionLogEntity from one selectOverlapping row, taking 23 typed column values or an
 * untyped argument array. The vararg invoke rejects any other argument count, converts each slot,
 * and calls the typed invoke.
 */
package uz.clubtime.db

import kotlin.jvm.functions.FunctionN

/** Row mapper for selectOverlapping; takes 23 column values and builds a [SessionLogEntity]. */
internal object SessionLogEntityQueriesSelectOverlapping2 : FunctionN<SessionLogEntity> {
  override val arity: Int
    get() = 23

  /**
   * Values reach the constructor by position, so stationId_, startedAt_ and endedAt_ fill
   * stationId, startedAt and endedAt.
   */
  operator fun invoke(
    id: String,
    stationId_: String,
    stationName: String,
    category: String,
    stationType: String,
    startedAt_: Long,
    endedAt_: Long,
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
    id, stationId_, stationName, category, stationType, startedAt_, endedAt_,
    durationSec, pausedSec, plan, rate, timeCharge, barTotal, discount, payMethod, voided, manual,
    recordedAt, sessionUid, rentalTotal, lapsJson, segmentsJson, rentalsJson,
  )

  override fun invoke(vararg args: Any?): SessionLogEntity {
    if (args.size != 23) {
      // The count check runs before any cast, so an empty or short array fails here rather than on
      // an index.
      throw IllegalArgumentException("Expected 23 arguments")
    }
    // Number slots widen via toLong, so an Int 3600 becomes 3600L. Index 17 may be null; otherwise
    // it must already be a Long.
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
