/*
 * Builds a SessionLogEntity from one selectAll row, given either 23 typed column values or an
 * untyped argument array. The vararg invoke checks the count, converts each slot, and hands off to
 * the typed invoke, which passes the values to the constructor in column order.
 */
package uz.clubtime.db

import kotlin.jvm.functions.FunctionN

/** Row mapper for selectAll; takes 23 column values and builds a [SessionLogEntity]. */
internal object SessionLogEntityQueriesSelectAll2 : FunctionN<SessionLogEntity> {
  /**
   * Must stay equal to the count checked in the vararg invoke.
   */
  override val arity: Int
    get() = 23

  operator fun invoke(
    id: String,
    stationId: String,
    stationName: String,
    category: String,
    stationType: String,
    startedAt: Long,
    endedAt: Long,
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
    id, stationId, stationName, category, stationType, startedAt, endedAt, durationSec,
    pausedSec, plan, rate, timeCharge, barTotal, discount, payMethod, voided, manual, recordedAt,
    sessionUid, rentalTotal, lapsJson, segmentsJson, rentalsJson,
  )

  override fun invoke(vararg args: Any?): SessionLogEntity {
    if (args.size != 23) {
      throw IllegalArgumentException("Expected 23 arguments")
    }
    // Numeric slots go through Number.toLong, so an Int 90 becomes 90L. recordedAt at index 17 is
    // cast straight to Long?, so null is allowed, but a non-null value must already be a Long. A
    // wrong type in any slot throws.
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
