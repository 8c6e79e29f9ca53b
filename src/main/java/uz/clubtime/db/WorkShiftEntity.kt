/*
 * Holds one work-shift row with its start and end timestamps and session count. It also holds
 * money totals for games, bar, rentals, expenses and debts, split into cash, card, and transfer or
 * cashless.
 */
package uz.clubtime.db

public data class WorkShiftEntity(
  public val id: String,
  public val startedAt: Long,
  public val endedAt: Long,
  public val gameTotal: Long,
  public val barTotal: Long,
  public val total: Long,
  public val sessions: Long,
  public val cash: Long,
  public val card: Long,
  public val transfer: Long,
  public val expenseTotal: Long,
  public val expenseCash: Long,
  public val expenseCard: Long,
  public val expenseTransfer: Long,
  public val rentalTotal: Long,
  public val debtGivenCash: Long,
  public val debtGivenCashless: Long,
  public val debtRepaidCash: Long,
  public val debtRepaidCashless: Long,
)
