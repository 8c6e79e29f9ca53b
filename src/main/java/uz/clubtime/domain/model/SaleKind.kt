package uz.clubtime.domain.model

/**
 * The kind of revenue event on a receipt.
 */
enum class SaleKind { GAME, BAR, RENT }
