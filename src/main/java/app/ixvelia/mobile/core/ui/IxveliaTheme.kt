/*
 * Builds the app's Material 3 color scheme and hands it, with IxveliaTypography, to the composable
 * content. The dark or light choice comes from the darkTheme argument when it is given. Otherwise
 * it comes from a "theme" string in private SharedPreferences, kept in Compose state so that a
 * later write to that key recomposes the theme. The Light or Dark base scheme is then copied so
 * that primary, secondary and tertiary all use the brand orange, while containers, surfaces and
 * outlines take a few values picked per mode.
 */
package app.ixvelia.mobile.core.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Many roles here, primary included, are replaced by the copy in IxveliaTheme, so only roles it
 * leaves alone, such as background, surface, onSurface and error, reach the screen from this
 * scheme.
 */
private val Light = lightColorScheme(
    primary = IxveliaColors.brandBlack,
    onPrimary = IxveliaColors.warmWhite,
    secondary = IxveliaColors.brandOrange,
    onSecondary = IxveliaColors.pureWhite,
    background = IxveliaColors.warmWhite,
    onBackground = IxveliaColors.textPrimaryLight,
    surface = IxveliaColors.pureWhite,
    onSurface = IxveliaColors.textPrimaryLight,
    surfaceVariant = IxveliaColors.warmWhite,
    onSurfaceVariant = IxveliaColors.textSecondaryLight,
    error = IxveliaColors.danger,
    outline = IxveliaColors.divider,
)

/**
 * As with Light, the copy in IxveliaTheme keeps only this scheme's background, surface, onSurface
 * and error.
 */
private val Dark = darkColorScheme(
    primary = IxveliaColors.warmWhite,
    onPrimary = IxveliaColors.brandBlack,
    secondary = IxveliaColors.brandOrange,
    onSecondary = IxveliaColors.pureWhite,
    background = IxveliaColors.brandBlackStrong,
    onBackground = IxveliaColors.warmWhite,
    surface = IxveliaColors.darkCard,
    onSurface = IxveliaColors.warmWhite,
    surfaceVariant = IxveliaColors.brandBlackSoft,
    onSurfaceVariant = IxveliaColors.textSecondaryDark,
    error = IxveliaColors.danger,
    outline = IxveliaColors.brandBlackSoft
)

/**
 * Because it is a static local, a change in the provided value recomposes the whole provided
 * subtree, not just the places that read it.
 */
val LocalIxveliaDark = staticCompositionLocalOf { true }

val LocalBrandOnAccent = staticCompositionLocalOf { false }

@Composable
fun IxveliaTheme(darkTheme: Boolean? = null, content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Remembered so that the same handle is kept across recompositions, and the DisposableEffect
    // keyed on it does not register a fresh listener each time.
    val preferences = remember { context.getSharedPreferences("ixvelia-preferences", Context.MODE_PRIVATE) }
    // A missing or null "theme" value falls back to "dark".
    val storedTheme = remember { mutableStateOf(preferences.getString("theme", "dark") ?: "dark") }
    // Follow theme changes written to the preferences while the theme is shown
    DisposableEffect(preferences) {
        // A null key or any key other than "theme" leaves the state unchanged.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "theme") storedTheme.value = preferences.getString("theme", "dark") ?: "dark"
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // The onDispose lambda captures the listener, which keeps it reachable; SharedPreferences
        // does not hold registered listeners strongly.
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // For example, "light" gives false and "system" follows the device setting, while "dark" or
    // any unrecognised string gives true.
    val isDark = darkTheme ?: when (storedTheme.value) {
        "light" -> false
        "system" -> isSystemInDarkTheme()
        else -> true
    }
    val textPrimary = if (isDark) IxveliaColors.textPrimaryDark else IxveliaColors.textPrimaryLight
    val cardSurface = if (isDark) IxveliaColors.darkCard else IxveliaColors.pureWhite
    // This one value is reused for surfaceVariant, tertiaryContainer, surfaceDim and the two
    // highest surface containers.
    val outlineColor = Color(if (isDark) 0xFF232933 else 0xFFE7ECF2)
    val orangeContainer = if (isDark) Color(0xFF3B271C) else IxveliaColors.brandOrangeSoft
    // copy keeps every role of the base scheme that is not named here.
    val colors = (if (isDark) Dark else Light).copy(
        primary = IxveliaColors.brandOrange,
        onPrimary = IxveliaColors.pureWhite,
        primaryContainer = orangeContainer,
        onPrimaryContainer = textPrimary,
        secondary = IxveliaColors.brandOrange,
        onSecondary = IxveliaColors.pureWhite,
        secondaryContainer = orangeContainer,
        onSecondaryContainer = textPrimary,
        tertiary = IxveliaColors.brandOrange,
        onTertiary = IxveliaColors.pureWhite,
        tertiaryContainer = outlineColor,
        onTertiaryContainer = textPrimary,
        onBackground = textPrimary,
        surfaceVariant = outlineColor,
        onSurfaceVariant = if (isDark) IxveliaColors.textSecondaryDark else IxveliaColors.textSecondaryLight,
        surfaceTint = Color.Transparent,
        outline = if (isDark) Color(0xFF303640) else IxveliaColors.divider,
        outlineVariant = if (isDark) Color(0xFF303640) else IxveliaColors.divider,
        surfaceBright = cardSurface,
        surfaceDim = outlineColor,
        surfaceContainer = cardSurface,
        surfaceContainerHigh = outlineColor,
        surfaceContainerHighest = outlineColor,
        surfaceContainerLow = cardSurface,
        surfaceContainerLowest = if (isDark) IxveliaColors.brandBlackStrong else IxveliaColors.pureWhite
    )
    // Only isDark is provided here, so outside this theme LocalIxveliaDark reads its default of true
    // and LocalBrandOnAccent stays false.
    CompositionLocalProvider(LocalIxveliaDark provides isDark) {
        MaterialTheme(colorScheme = colors, typography = IxveliaTypography, content = content)
    }
}
