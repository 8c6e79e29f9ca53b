package uz.clubtime.desktop

// Sort orders: by quantity, amount, profit or alphabetically.
internal enum class DeskBarSort { QTY, AMOUNT, PROFIT, ALPHA }
