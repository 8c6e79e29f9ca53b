/*
 * Turns a category's icon token key into a Material icon and a palette color. The icon comes from
 * a map lookup built from the ordered catalog. The color comes from a polynomial hash of the same
 * key taken modulo a six-color palette, so one key always yields the same hue. The BarCategory
 * extensions only forward the category's icon field to these two functions.
 */
package uz.clubtime.presentation.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.BakeryDining
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.Cookie
import androidx.compose.material.icons.filled.EmojiFoodBeverage
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.Icecream
import androidx.compose.material.icons.filled.KebabDining
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material.icons.filled.LocalDrink
import androidx.compose.material.icons.filled.LocalPizza
import androidx.compose.material.icons.filled.LunchDining
import androidx.compose.material.icons.filled.RamenDining
import androidx.compose.material.icons.filled.SetMeal
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.SmokingRooms
import androidx.compose.material.icons.filled.SportsBar
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.domain.model.BarCategory

// ===========================================================================
// Category icon - BarCategory.icon holds a token key that maps to a Material
// ImageVector; unknown keys fall back to the Category icon.
// ===========================================================================
val CategoryIconCatalog: List<Pair<String, ImageVector>> = listOf(
    "drink" to Icons.Filled.LocalDrink,
    "water" to Icons.Filled.WaterDrop,
    "coffee" to Icons.Filled.Coffee,
    "tea" to Icons.Filled.EmojiFoodBeverage,
    "energy" to Icons.Filled.Bolt,
    "beer" to Icons.Filled.SportsBar,
    "cocktail" to Icons.Filled.LocalBar,
    "fastfood" to Icons.Filled.Fastfood,
    "burger" to Icons.Filled.LunchDining,
    "pizza" to Icons.Filled.LocalPizza,
    "kebab" to Icons.Filled.KebabDining,
    "ramen" to Icons.Filled.RamenDining,
    "meal" to Icons.Filled.SetMeal,
    "bakery" to Icons.Filled.BakeryDining,
    "snack" to Icons.Filled.Cookie,
    "sweet" to Icons.Filled.Icecream,
    "cake" to Icons.Filled.Cake,
    "tobacco" to Icons.Filled.SmokingRooms,
    "game" to Icons.Filled.SportsEsports,
    "gift" to Icons.Filled.CardGiftcard,
    "bag" to Icons.Filled.ShoppingBag,
    "other" to Icons.Filled.Category,
)

/**
 * Built once from the catalog; with a repeated key toMap would keep the last pair, but every key
 * here is unique.
 */
private val iconByKey: Map<String, ImageVector> = CategoryIconCatalog.toMap()

/** Maps a token key to a Material icon, with a neutral fallback. */
fun categoryIcon(key: String?): ImageVector =
    iconByKey[key.orEmpty()] ?: Icons.Filled.Category

/** The icon for this category - resolves its token key to a Material vector. */
val BarCategory.iconVector: ImageVector
    get() = categoryIcon(key = icon)

/** Stable hue picked from the palette by hashing the category's icon key. */
fun categoryAccent(key: String?, colors: AppColorPalette): Color {
    // The hash indexes this list, so reordering or adding colors changes the hue of existing keys.
    val palette = listOf(colors.active, colors.over, colors.approaching, colors.free, colors.paused, colors.accent)
    // Null, empty or blank keys hash as "other", so they share that key's color.
    val k = key.orEmpty().ifBlank { "other" }
    var h = 0
    for (ch in k) {
        // Same 31-multiplier polynomial as String.hashCode, and Int overflow wraps, so h can go
        // negative. For "ab": 97, then 31*97+98 = 3105.
        h = 31 * h + ch.code
    }
    // The double modulo maps a negative h into 0..5: -7 % 6 = -1, then +6 gives 5. For 3105, 3105
    // % 6 = 3, which selects colors.free.
    return palette[(h % palette.size + palette.size) % palette.size]
}

/**
 * Keyed by the icon field, so categories with the same icon key get the same accent.
 */
fun BarCategory.accent(colors: AppColorPalette): Color = categoryAccent(key = icon, colors = colors)
