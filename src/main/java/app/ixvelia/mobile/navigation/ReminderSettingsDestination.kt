/*
 * Shows the reminder settings screen as a navigation destination, with no route arguments; its
 * back action pops the top entry off the shared controller's back stack.
 */
package app.ixvelia.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.ixvelia.mobile.features.profile.ReminderSettingsScreen

class ReminderSettingsDestination(
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Only the back callback is passed in.
        ReminderSettingsScreen(onBack = { nav.popBackStack() })
    }
}
