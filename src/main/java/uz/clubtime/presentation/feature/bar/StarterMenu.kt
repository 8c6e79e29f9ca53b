/*
 * Defines a fixed catalogue of ready-made bar items with default prices for each currency, and a
 * full-screen sheet where the user ticks items, edits their prices and adds the selection. Prices
 * live in STARTER_PRICES, keyed first by currency code and then by the same item keys that
 * STARTER_ITEMS produces. starterPriceTable builds each inner map, and starterPrice converts an
 * entry into the current currency's units. StarterMenuSheet seeds its editable price text and tick
 * state from starterPrice once, rebuilds the pick list from those two state maps on every
 * recomposition, and passes that list to onAdd when the button is pressed.
 */
package uz.clubtime.presentation.feature.bar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.ClubCurrency
import uz.clubtime.core.util.MoneyFormat
import uz.clubtime.core.util.parseMoney
import uz.clubtime.core.util.toMoneyInput
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.components.FullScreenOverlay

// ===========================================================================
// Starter menyu: tayyor buyumlar ro‘yxati va har valyuta uchun boshlang‘ich
// narxlar. STARTER_PRICES kalitlari STARTER_ITEMS kalitlari bilan bir xil.
// ===========================================================================

/**
 * Starter buyumlar: kalit, bo‘lim va nom. Brend nomlari o‘zgarmas, qolganlari
 * [Strings] orqali tarjima qilinadi.
 */
internal val STARTER_ITEMS: List<StarterItem> = buildList {
    // Keys join the size string exactly as written, e.g. "coke0.25" or "coke1.0".
    // starterPriceTable must write the same strings, or the item gets no default price.
    listOf("0.25", "0.5", "1.0", "1.5", "2.0", "2.5").forEach { v ->
        add(StarterItem("coke$v", StarterGroup.DRINKS) { "Coca-Cola $v" })
    }
    // The brand is lowercased only for the key ("pepsi1.5"), while the display name keeps its
    // capitalisation ("Pepsi 1.5").
    listOf("Pepsi", "Fanta", "Sprite").forEach { b ->
        listOf("0.5", "1.5").forEach { v ->
            add(StarterItem("${b.lowercase()}$v", StarterGroup.DRINKS) { "$b $v" })
        }
    }
    add(StarterItem("redbull", StarterGroup.DRINKS) { "Red Bull 0.25" })
    // Only the word for water comes from Strings; the size suffix is appended unchanged.
    add(StarterItem("water0.5", StarterGroup.DRINKS) { "${it.starterWater} 0.5" })
    add(StarterItem("water1.5", StarterGroup.DRINKS) { "${it.starterWater} 1.5" })
    add(StarterItem("tea", StarterGroup.HOT) { it.starterTea })
    add(StarterItem("lemontea", StarterGroup.HOT) { it.starterLemonTea })
    add(StarterItem("coffee", StarterGroup.HOT) { it.starterCoffee })
    add(StarterItem("sandwich", StarterGroup.FOOD) { it.starterSandwich })
    add(StarterItem("hotdog", StarterGroup.FOOD) { it.starterHotDog })
    add(StarterItem("chips", StarterGroup.FOOD) { it.starterChips })
}

/**
 * Har valyuta uchun narx jadvali; qiymatlar yuzdan birlarda (tiyin, sent).
 */
private val STARTER_PRICES: Map<String, Map<String, Long>> = buildMap {
    // UZS: kola narxlari so‘mda yozilib, 100 ga ko‘paytiriladi.
    put("UZS", starterPriceTable(
        listOf(6_000, 8_000, 12_000, 15_000, 18_000, 22_000).map { it * 100L },
        soda05 = 800_000, soda15 = 1_500_000, redbull = 2_000_000, water05 = 400_000, water15 = 700_000,
        tea = 800_000, lemontea = 1_200_000, coffee = 1_500_000, sandwich = 2_500_000, hotdog = 2_000_000,
        chips = 1_200_000,
    ))
    // USD, EUR, GBP, CAD, AUD — bir xil narxlar.
    val western = starterPriceTable(
        listOf(200L, 250L, 350L, 400L, 500L, 550L),
        soda05 = 250L, soda15 = 400L, redbull = 400L, water05 = 150L, water15 = 250L,
        tea = 200L, lemontea = 250L, coffee = 300L, sandwich = 600L, hotdog = 500L, chips = 250L,
    )
    // All five codes point to one shared map instance, so they always get identical defaults.
    listOf("USD", "EUR", "GBP", "CAD", "AUD").forEach { put(it, western) }
    // RUB.
    put("RUB", starterPriceTable(
        listOf(100, 150, 200, 250, 300, 350).map { it * 100L },
        soda05 = 15_000, soda15 = 25_000, redbull = 25_000, water05 = 8_000, water15 = 12_000,
        tea = 15_000, lemontea = 20_000, coffee = 25_000, sandwich = 35_000, hotdog = 25_000, chips = 20_000,
    ))
    // KZT (tenge).
    put("KZT", starterPriceTable(
        listOf(500, 700, 900, 1_100, 1_300, 1_500).map { it * 100L },
        soda05 = 70_000, soda15 = 110_000, redbull = 120_000, water05 = 30_000, water15 = 50_000,
        tea = 50_000, lemontea = 70_000, coffee = 100_000, sandwich = 150_000, hotdog = 120_000, chips = 80_000,
    ))
}

/**
 * Expects values already in hundredths. Callers that list whole units scale them by 100 first, as
 * the UZS, RUB and KZT coke lists do.
 */
private fun starterPriceTable(
    coke: List<Long>,
    soda05: Long, soda15: Long, redbull: Long, water05: Long, water15: Long,
    tea: Long, lemontea: Long, coffee: Long, sandwich: Long, hotdog: Long, chips: Long,
): Map<String, Long> = buildMap {
    // zip pairs sizes with prices by position and stops at the shorter list. A coke list with
    // fewer than six entries therefore leaves the trailing sizes unpriced. For example, the first
    // UZS pair is "0.25" with 600_000.
    listOf("0.25", "0.5", "1.0", "1.5", "2.0", "2.5").zip(coke).forEach { (v, p) -> put("coke$v", p) }
    // A single soda05 price and a single soda15 price cover all three brands.
    listOf("pepsi", "fanta", "sprite").forEach { p ->
        put("${p}0.5", soda05)
        put("${p}1.5", soda15)
    }
    put("redbull", redbull)
    put("water0.5", water05); put("water1.5", water15)
    put("tea", tea); put("lemontea", lemontea); put("coffee", coffee)
    put("sandwich", sandwich); put("hotdog", hotdog); put("chips", chips)
}

/**
 * Berilgan valyuta uchun starter buyum narxi; jadvalda bo‘lmasa null.
 */
internal fun starterPrice(
    key: String,
    currency: String? = ClubCurrency.current,
    decimals: Int = MoneyFormat.decimals,
): Long? {
    // An unknown currency, a null currency or a key missing from the table all return null here.
    // For example, USD water0.5 is 150: with two decimals the result is 150, and with zero
    // decimals it is (150 + 50) / 100 = 2. UZS tea, 800_000, becomes 8_000 with zero decimals.
    val hundredths = STARTER_PRICES[currency]?.get(key) ?: return null
    // Jadval yuzdan birlarda; kasr qismi kamroq valyutada butun birlikka yaxlitlanadi.
    return if (decimals >= 2) hundredths else (hundredths + 50) / 100
}

/**
 * Starter menyu oynasi: buyumlarni belgilab, narxini tahrirlab, tanlanganlarini
 * qo‘shish mumkin.
 *
 * @param onAdd Tanlangan buyumlar ro‘yxati bilan chaqiriladi.
 * @param onDismiss Oyna yopilganda chaqiriladi.
 */
@Composable
internal fun StarterMenuSheet(
    onAdd: (List<StarterPick>) -> Unit,
    onDismiss: () -> Unit,
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    // Tahrirlanadigan narx maydonlari; boshlang‘ich qiymat joriy valyuta jadvalidan.
    val price = remember { mutableStateMapOf<String, String>().apply {
        // remember has no keys, so these texts are computed once, on first composition, from the
        // currency and decimals in effect at that moment. An item with no price starts with an
        // empty field.
        STARTER_ITEMS.forEach { put(it.key, starterPrice(it.key)?.toMoneyInput().orEmpty()) }
    } }
    // Narxi bor buyumlar oldindan belgilangan.
    val checked = remember { mutableStateMapOf<String, Boolean>().apply {
        // An unpriced item starts unticked and only enters picks once the user types a positive
        // price, which also ticks it.
        STARTER_ITEMS.forEach { put(it.key, starterPrice(it.key) != null) }
    } }
    // Belgilangan va narxi musbat qatorlar.
    val picks = STARTER_ITEMS.mapNotNull { item ->
        val p = (price[item.key] ?: "").parseMoney() ?: 0L
        // An empty or unparsable field counts as 0. Clearing a price therefore drops the item from
        // picks while its tick stays on.
        if (checked[item.key] == true && p > 0L) {
            // The name is resolved with the current Strings, so onAdd receives display text, not
            // the item key.
            StarterPick(item.name(s), item.group, p)
        } else null
    }

    FullScreenOverlay(onDismiss = onDismiss) {
        // imePadding lifts the whole column, including the bottom button, above the keyboard while
        // a price field is focused.
        Column(modifier = Modifier.fillMaxSize().imePadding()) {
            FullScreenHeader(s.starterTitle, onDismiss)
            // weight(1f) gives the scrolling list all the height left after the header and the
            // footer column, so the button stays pinned below it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Dimens.screenHPadding),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(text = s.starterHint, style = AppTheme.type.caption, color = c.text2)
                // Sections follow the declaration order of StarterGroup entries. Within each
                // section, items keep their STARTER_ITEMS order.
                StarterGroup.entries.forEach { group ->
                    Text(
                        text = group.title(s),
                        style = AppTheme.type.caption.copy(fontWeight = FontWeight.SemiBold),
                        color = c.text2,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                    // This is filtered again on every recomposition; a group with no items would
                    // show only its title.
                    STARTER_ITEMS.filter { it.group == group }.forEach { item ->
                        val on = checked[item.key] == true
                        // Clicking the row flips the tick using `on` as read in this composition,
                        // so each click negates the state that is currently shown.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(13.dp))
                                .clickable { checked[item.key] = !on }
                                .padding(vertical = 2.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            TickBox(on = on)
                            Text(
                                text = item.name(s),
                                style = AppTheme.type.body,
                                // Belgilangan buyum to‘liq kontrastda ko‘rsatiladi.
                                color = if (on) c.text else c.text2,
                                maxLines = 1,
                                modifier = Modifier.weight(1f),
                            )
                            // Editing a price never unticks an item. It ticks automatically only
                            // when the field goes from empty to non-empty, so changing a non-empty
                            // price on an unticked item leaves it unticked.
                            NeoField(
                                value = price[item.key].orEmpty(),
                                onValueChange = {
                                    // Bo‘sh maydonga narx yozilsa, buyum avtomatik belgilanadi.
                                    if (price[item.key].isNullOrEmpty() && it.isNotEmpty())
                                        checked[item.key] = true
                                    price[item.key] = it
                                },
                                modifier = Modifier.width(128.dp),
                                placeholder = "0",
                                numeric = true,
                            )
                        }
                    }
                }
            }
            // navigationBarsPadding keeps the button clear of the system navigation bar at the
            // bottom edge.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(c.bg)
                    .padding(horizontal = Dimens.screenHPadding)
                    .padding(top = 10.dp, bottom = 12.dp)
                    .navigationBarsPadding(),
            ) {
                // The label shows the number of picks, and the button is disabled when there are
                // none. Pressing it passes the list built in this composition; onDismiss is not
                // called here.
                SheetCta(s.starterAdd(picks.size), picks.isNotEmpty(), {
                    onAdd(picks)
                })
            }
        }
    }
}

/** Kichik belgilash katagi (24dp). */
@Composable
private fun TickBox(on: Boolean) {
    val c = AppTheme.colors
    val shape = RoundedCornerShape(7.dp)
    // When ticked, the box is filled and bordered in the text colour, so the border merges with
    // the fill. When unticked, it is transparent with a hairline2 border.
    Box(
        modifier = Modifier
            .size(24.dp)
            .clip(shape)
            .background(if (on) c.text else Color.Transparent)
            .border(1.5.dp, if (on) c.text else c.hairline2, shape),
        contentAlignment = Alignment.Center,
    ) {
        // The check mark is drawn only when ticked, tinted with onButton over the text-colour
        // fill, and has no content description.
        if (on) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = c.onButton,
            )
        }
    }
}
