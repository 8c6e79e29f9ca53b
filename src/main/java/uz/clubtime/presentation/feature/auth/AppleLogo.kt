/*
 * Builds a 24 by 24 vector icon from one path filled with the caller's color. The path holds two
 * closed outlines. Because the viewport and default size are both 24, one path unit equals 1 dp
 * when the icon is drawn at its default size.
 */
package uz.clubtime.presentation.feature.auth

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

// Apple logo glyph drawn with Compose path nodes, filled with the given color.
fun appleLogo(color: Color): ImageVector = ImageVector.Builder(
    name = "AppleLogo",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).path(fill = SolidColor(color)) {
    // This is an absolute start point. Each curveToRelative below is measured from the current
    // point, so editing one segment moves every segment after it.
    moveTo(17.05f, 12.54f)
    // For example, this curve ends at 17.05+2.32=19.37, 12.54-4.09=8.45.
    curveToRelative(-.03f, -2.72f, 2.22f, -4.02f, 2.32f, -4.09f)
    curveToRelative(-1.27f, -1.85f, -3.24f, -2.11f, -3.94f, -2.14f)
    curveToRelative(-1.68f, -.17f, -3.28f, .99f, -4.13f, .99f)
    curveToRelative(-.85f, 0f, -2.16f, -.97f, -3.55f, -.94f)
    curveToRelative(-1.83f, .03f, -3.51f, 1.06f, -4.45f, 2.7f)
    curveToRelative(-1.9f, 3.29f, -.48f, 8.16f, 1.35f, 10.83f)
    curveToRelative(.9f, 1.31f, 1.96f, 2.78f, 3.35f, 2.73f)
    curveToRelative(1.34f, -.05f, 1.85f, -.87f, 3.47f, -.87f)
    curveToRelative(1.62f, 0f, 2.08f, .87f, 3.49f, .84f)
    curveToRelative(1.44f, -.03f, 2.35f, -1.34f, 3.23f, -2.65f)
    curveToRelative(1.02f, -1.52f, 1.44f, -2.99f, 1.46f, -3.07f)
    curveToRelative(-.03f, -.01f, -2.8f, -1.08f, -2.83f, -4.28f)
    close()
    // The second outline begins with its own absolute move, so it does not depend on where the
    // first outline closed.
    moveTo(14.32f, 4.56f)
    curveToRelative(.74f, -.9f, 1.24f, -2.15f, 1.11f, -3.4f)
    curveToRelative(-1.07f, .04f, -2.37f, .72f, -3.14f, 1.61f)
    curveToRelative(-.69f, .79f, -1.29f, 2.06f, -1.13f, 3.28f)
    curveToRelative(1.19f, .09f, 2.42f, -.6f, 3.16f, -1.49f)
    close()
}.build()
