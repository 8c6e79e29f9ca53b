package uz.clubtime.domain.usecase

/** Мягкое предупреждение перед выходом — допустимо, но клерк должен знать. */
enum class LogoutWarning { OPEN_TABLES, CART_NOT_EMPTY }
