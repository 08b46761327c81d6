package app.ixvelia.mobile.navigation

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.ixvelia.mobile.core.data.LocalStore
import app.ixvelia.mobile.core.ui.IxveliaSplash
import app.ixvelia.mobile.features.ShellState
import app.ixvelia.mobile.features.ShellViewModel
import app.ixvelia.mobile.features.training.TrainingViewModel

/**
 * Launch splash. Routes to a pending session, the missed screen, home or setup.
 */
class SplashDestination(
    private val context: Context,
    private val shell: State<ShellState>,
    private val vm: ShellViewModel,
    private val training: TrainingViewModel,
    private val nav: NavHostController,
    private val prefs: SharedPreferences,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Keyed on Unit, so enterAfterDelay runs once while this entry stays composed, not on every
        // recomposition.
        LaunchedEffect(Unit) { enterAfterDelay(context, nav, prefs, vm, shell, training) }
        IxveliaSplash(onEnter = { enter(context, nav, prefs, vm, shell, training) })
    }
    companion object {
        internal fun enter(
            context: Context, nav: NavHostController, prefs: SharedPreferences,
            vm: ShellViewModel, shell: State<ShellState>, training: TrainingViewModel,
        ) {
            (context as? Activity)?.intent?.removeExtra("enter-training") // drop the training launch extra
            // A pending session outranks every prefs-based route. Only its presence is checked,
            // and handlePendingReminder does the routing.
            val pendingId = LocalStore(context).pending()
            if (pendingId != null) { handlePendingReminder(context, vm, shell.value, training, nav); return }
            val dest = when {
                // Order matters: show-missed wins even after setup is done. Both flags default to
                // false, so a fresh install lands on setup.
                prefs.getBoolean("show-missed", false) -> "missed"
                prefs.getBoolean("setup-done", false) -> "home"
                else -> "setup"
            }
            // Popping splash inclusively keeps Back from returning to it.
            nav.navigate(dest) { popUpTo("splash") { inclusive = true } }
        }
    }
}
