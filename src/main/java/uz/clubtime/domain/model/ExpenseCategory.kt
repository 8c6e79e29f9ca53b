/*
 * Lists the fixed set of categories an expense can be filed under.
 */
package uz.clubtime.domain.model

enum class ExpenseCategory { OWNER_DRAW, PURCHASE, SALARY, RENT, REPAIR, OTHER }
