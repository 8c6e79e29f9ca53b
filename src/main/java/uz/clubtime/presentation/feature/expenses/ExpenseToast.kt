package uz.clubtime.presentation.feature.expenses

/** Ekranda bir martalik notification turi. */
enum class ExpenseToast { SAVED, DELETED, FAILED }
