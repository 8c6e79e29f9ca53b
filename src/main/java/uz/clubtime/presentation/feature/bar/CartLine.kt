package uz.clubtime.presentation.feature.bar

import uz.clubtime.domain.model.PriceTake
import uz.clubtime.domain.model.Product

/** Корзина: строка = товар + количество + применённое кратное списание. */
data class CartLine(val product: Product, val qty: Int, val takes: List<PriceTake>) {
    /**
     * The total comes from the takes, not from product price times qty, so the sum follows
     * whatever split the takes hold; with no takes the amount is zero.
     */
    val amount get() = takes.sumOf { it.qty * it.unitPrice }
}
