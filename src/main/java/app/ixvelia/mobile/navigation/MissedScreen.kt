package app.ixvelia.mobile.navigation

import android.content.SharedPreferences

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import app.ixvelia.mobile.core.ui.IxveliaPage

@Composable
internal fun MissedScreen(prefs: SharedPreferences, nav: NavHostController) {
    // IxveliaPage's content lambda supplies the ColumnScope that MissedContent requires.
    IxveliaPage { MissedContent(prefs, nav) }
}
