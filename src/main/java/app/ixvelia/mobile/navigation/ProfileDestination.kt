/*
 * Shows the profile screen for the shell's current user together with the session list, and links
 * its buttons to the sync, permissions and reminders routes. Saving the profile goes to the view
 * model's user update rather than to navigation.
 */
package app.ixvelia.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.features.ShellState
import app.ixvelia.mobile.features.ShellViewModel
import app.ixvelia.mobile.features.profile.ProfileScreen

internal class ProfileDestination(
    private val nav: NavHostController,
    private val vm: ShellViewModel,
    private val sessions: List<TrainingSession>,
    private val shellState: State<ShellState>
) {
    @Composable
    fun AnimatedContentScope.Content(
        entry: NavBackStackEntry,
    ) {
        ProfileScreen(
            user = shellState.value.user,
            onSync = { nav.navigate("sync") },
            onPermissions = { nav.navigate("permissions") },
            onAlarm = { nav.navigate("reminders") },
            sessions = sessions,
            onSave = vm::updateUser
        )
    }

}
