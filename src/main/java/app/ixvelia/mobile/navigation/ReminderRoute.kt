/*
 * Shows reminder settings in setup mode, then records that setup is done and returns home.
 */
package app.ixvelia.mobile.navigation

import android.content.SharedPreferences

import androidx.compose.runtime.Composable
import androidx.core.content.edit
import androidx.navigation.NavHostController

import app.ixvelia.mobile.features.profile.ReminderSettingsScreen

@Composable
internal fun ReminderRoute(prefs: SharedPreferences, nav: NavHostController) {
    // edit applies in memory at once and writes to disk later.
    ReminderSettingsScreen(onDone = {
        prefs.edit { putBoolean("setup-done", true) }
        navigateHome(nav)
    }, isSetup = true)
}
