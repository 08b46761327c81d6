/*
 * Shows the update screen as a navigation destination, with no route arguments; back pops the top
 * entry off the shared controller's back stack.
 */
package app.ixvelia.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.ixvelia.mobile.features.profile.UpdateScreen

class UpdateDestination(
private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        UpdateScreen(onBack = { nav.popBackStack() })
    }
}
