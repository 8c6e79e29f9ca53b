package uz.clubtime.presentation.feature.settings

/** Qo'llab-quvvatlanadigan karta brendlari; local — mahalliy karta (HUMO / Uzcard). */
enum class CardBrand(val label: String, val local: Boolean) {
    /**
     * Local means HUMO or UZCARD; VISA and MASTERCARD are not local.
     */
    HUMO("HUMO", true),
    UZCARD("UZCARD", true),
    VISA("VISA", false),
    MASTERCARD("MASTERCARD", false),
}
