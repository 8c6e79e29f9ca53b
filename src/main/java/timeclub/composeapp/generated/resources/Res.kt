/*
 * Declares the bundled font files as Compose Multiplatform font resources. Each extension property
 * on the empty `Res.font` holder calls the private `font` builder once, on first read, and then
 * returns that same `FontResource`.
 */
@file:OptIn(InternalResourceApi::class)

package timeclub.composeapp.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Hand-written stand-in for the accessors the Compose Gradle plugin generates: the bundled fonts,
 * read from `composeResources/timeclub.composeapp.generated.resources/font/` on the classpath.
 */
object Res {
    object font
}

/**
 * The resource id becomes "font:<name>", and the single qualifier-free item points at `<name>.ttf`
 * in the classpath font folder.
 */
private fun font(name: String) = FontResource(
    "font:$name",
    setOf(ResourceItem(emptySet(), "composeResources/timeclub.composeapp.generated.resources/font/$name.ttf", -1, -1)),
)

/**
 * The name passed must match the file name without its extension; for example, "manrope_regular"
 * reads `.../font/manrope_regular.ttf`.
 */
val Res.font.manrope_regular: FontResource by lazy { font("manrope_regular") }
val Res.font.manrope_medium: FontResource by lazy { font("manrope_medium") }
val Res.font.manrope_semibold: FontResource by lazy { font("manrope_semibold") }
val Res.font.manrope_bold: FontResource by lazy { font("manrope_bold") }
val Res.font.manrope_extrabold: FontResource by lazy { font("manrope_extrabold") }
val Res.font.azeret_mono_regular: FontResource by lazy { font("azeret_mono_regular") }
val Res.font.azeret_mono_medium: FontResource by lazy { font("azeret_mono_medium") }
val Res.font.azeret_mono_semibold: FontResource by lazy { font("azeret_mono_semibold") }
val Res.font.azeret_mono_bold: FontResource by lazy { font("azeret_mono_bold") }
