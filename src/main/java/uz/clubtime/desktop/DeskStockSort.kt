package uz.clubtime.desktop

/** Sort order for the stock list. */
internal enum class DeskStockSort {
    /**
     * Paired DESC and ASC entries sort the same field in opposite directions.
     */
    GROUPED, LOW, HIGH, ALPHA, COST_DESC, COST_ASC, PRICE_DESC, PRICE_ASC, VALUE_DESC, VALUE_ASC
}
