/*
 * Shows the permissions screen as a navigation destination; its back action pops the top entry off
 * the shared navigation controller's back stack.
 */
package app.ixvelia.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.ixvelia.mobile.features.profile.PermissionsScreen

class PermissionsDestination(
private val nav: NavHostController,
) {
    /**
     * The entry parameter is never read, so this screen takes no route arguments.
     */
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        PermissionsScreen(onBack = { nav.popBackStack() })
    }
}
