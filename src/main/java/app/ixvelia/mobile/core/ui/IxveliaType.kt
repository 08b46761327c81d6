/*
 * Defines the app's named text styles. Each one copies Base, which carries the app font and no
 * font padding, and sets its own size, line height and, for most styles, weight. IxveliaTypography
 * maps these styles onto Material typography roles.
 */
package app.ixvelia.mobile.core.ui

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object IxveliaType {
    /**
     * "tnum" selects tabular figures, so every digit has the same width and a changing timer keeps
     * its width; the negative spacing tightens the large glyphs.
     */
    val displayTimer = Base.copy(
        fontSize = 72.sp,
        lineHeight = 84.sp,
        fontWeight = FontWeight.Bold,
        fontFeatureSettings = "tnum",
        letterSpacing = (-2).sp
    )
    val heroNumber = Base.copy(
        fontSize = 38.sp,
        lineHeight = 48.sp,
        fontWeight = FontWeight.SemiBold,
        fontFeatureSettings = "tnum"
    )
    val titleLarge = Base.copy(
        fontSize = 26.sp,
        lineHeight = 34.sp,
        fontWeight = FontWeight.Bold
    )
    val title = Base.copy(
        fontSize = 20.sp,
        lineHeight = 28.sp,
        fontWeight = FontWeight.Bold
    )
    val subtitle = Base.copy(
        fontSize = 17.sp,
        lineHeight = 25.sp,
        fontWeight = FontWeight.Medium
    )
    val body = Base.copy(
        fontSize = 15.sp,
        lineHeight = 24.sp,
        fontWeight = FontWeight.Normal
    )
    /**
     * No weight is set here, so this style keeps Base's unset weight instead of stating Normal.
     */
    val bodySmall = Base.copy(
        fontSize = 13.sp,
        lineHeight = 21.sp
    )
    val caption = Base.copy(
        fontSize = 12.sp,
        lineHeight = 18.sp,
        fontWeight = FontWeight.Normal
    )
    val buttonText = Base.copy(
        fontSize = 16.sp,
        lineHeight = 24.sp,
        fontWeight = FontWeight.Bold
    )
}
