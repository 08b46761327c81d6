/*
 * Loads the app font family from two font resources, defines the Base text style the IxveliaType
 * styles copy, and builds the Material Typography from those styles.
 */
package app.ixvelia.mobile.core.ui

import androidx.compose.material3.Typography
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import app.ixvelia.mobile.R

/**
 * Only Normal and Bold faces are bundled, so the Medium and SemiBold weights used in IxveliaType
 * are resolved against these two faces.
 */
val IxveliaFont = FontFamily(
    Font(R.font.ixvelia_regular, FontWeight.Normal),
    Font(R.font.ixvelia_bold, FontWeight.Bold)
)

/**
 * With includeFontPadding off, Android adds no extra padding above and below the glyphs, so each
 * style's lineHeight alone sets the vertical spacing.
 */
internal val Base = TextStyle(
    fontFamily = IxveliaFont,
    platformStyle = PlatformTextStyle(includeFontPadding = false)
)

/**
 * Roles not listed keep Material defaults, which do not use IxveliaFont. Note that bodyMedium takes
 * bodySmall.
 */
val IxveliaTypography = Typography(
    displayLarge = IxveliaType.displayTimer,
    displayMedium = IxveliaType.heroNumber,
    headlineLarge = IxveliaType.titleLarge,
    headlineMedium = IxveliaType.title,
    titleLarge = IxveliaType.subtitle,
    bodyLarge = IxveliaType.body,
    bodyMedium = IxveliaType.bodySmall,
    labelLarge = IxveliaType.buttonText,
    labelSmall = IxveliaType.caption
)
