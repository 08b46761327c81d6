package app.ixvelia.mobile.navigation

import android.content.SharedPreferences

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import app.ixvelia.mobile.core.ui.IxveliaTheme

@Composable
internal fun MissedRoute(prefs: SharedPreferences, nav: NavHostController) {
    // This page always passes darkTheme = true to IxveliaTheme.
    IxveliaTheme(darkTheme = true) { MissedScreen(prefs, nav) }
}
