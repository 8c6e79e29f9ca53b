/*
 * Builds a display label for a price take from its quantity and unit price.
 */
package uz.clubtime.desktop

import uz.clubtime.core.util.formatMoney
import uz.clubtime.domain.model.PriceTake

private object PriceTakeLabel : Function1<PriceTake, CharSequence> {
    /**
     * For a quantity of 2, the label is "2 × " followed by the formatted unit price.
     */
    override fun invoke(t: PriceTake) = "${t.qty} × ${formatMoney(t.unitPrice)}"
}
