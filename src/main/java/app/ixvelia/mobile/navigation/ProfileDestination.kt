package app.ixvelia.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.features.ShellState
import app.ixvelia.mobile.features.ShellViewModel
import app.ixvelia.mobile.features.profile.ProfileScreen

/**
 * Content for the profile route. The user comes from live shell state, while the sessions list is
 * a snapshot taken at construction.
 */
internal class ProfileDestination(
    private val nav: NavHostController,
    private val vm: ShellViewModel,
    private val sessions: List<TrainingSession>,
    private val shellState: State<ShellState>
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        if (isTraceInProgress()) {
            traceEventStart(650509889, changed, -1, "app.ixvelia.mobile.navigation.IxveliaNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous> (IxveliaNavigation.kt:82)")
        }
        // Reading shellState.value here ties recomposition to user changes.
        ProfileScreen(
            user = shellState.value.user,
            onOpenSync = { nav.navigate("sync") },
            onOpenPermissions = { nav.navigate("permissions") },
            onOpenReminders = { nav.navigate("reminders") },
            sessions = sessions,
            composer = composer,
            changed = 0,
            onUpdateUser = vm::updateUser
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
