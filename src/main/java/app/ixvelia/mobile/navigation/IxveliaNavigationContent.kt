/*
 * Builds the app's navigation graph, mapping each string route to a screen and starting at
 * "splash". The caller supplies the controller, view models, preferences, the plan and session
 * lists and two State holders, and they are handed on to whichever destinations need them. Most
 * routes build a destination object and call its Content with the NavBackStackEntry, so a
 * destination can read its own route arguments. Two routes carry an id placeholder, and the
 * history screen moves into one of them.
 */
package app.ixvelia.mobile.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import app.ixvelia.mobile.features.ShellViewModel
import app.ixvelia.mobile.features.training.TrainingViewModel
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.features.ShellState
import app.ixvelia.mobile.features.history.HistoryScreen
import app.ixvelia.mobile.features.training.TrainingUi

/**
 * Shell and training arrive as State objects rather than unwrapped values, so the destinations
 * read the current value themselves, while plans and sessions are plain lists taken as they stand
 * at this composition.
 */
@Composable
internal fun IxveliaNavigationContent(
    controller: NavHostController,
    fullScreen: Boolean,
    context: Context,
    shell: State<ShellState>,
    shellViewModel: ShellViewModel,
    trainingViewModel: TrainingViewModel,
    preferences: SharedPreferences,
    plans: List<TrainingPlan>,
    sessions: List<TrainingSession>,
    training: State<TrainingUi>,
    padding: PaddingValues,
) {
    // These are resolved outside NavHost, so every destination shares the same ShellViewModel and
    // TrainingViewModel instances.
    // Pushes slide in from the right by a fourteenth of the width while fading in over 220 ms. On
    // a 1080 px wide screen the start offset is 77 px. Back navigation only fades, and exits fade
    // out in 150 ms.
    val motionSpec: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
        fadeIn(tween(220)) + slideInHorizontally(tween(220)) { it / 14 }
    }
    // The same exit lambda serves both forward and back navigation, so a screen being left always
    // fades over 150 ms whichever way the user moves.
    val exitMotion: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = { fadeOut(tween(150)) }

    // The graph opens on "splash", so any route change must keep that route registered below.
    NavHost(
        navController = controller,
        startDestination = "splash",
        // Immersive routes draw edge to edge, without the scaffold padding.
        modifier = if (fullScreen) Modifier else Modifier.padding(padding),
        enterTransition = motionSpec,
        exitTransition = exitMotion,
        popEnterTransition = { fadeIn(tween(220)) },
        popExitTransition = exitMotion,
    ) {
        // Splash receives the widest set of dependencies, including both view models, the
        // preferences and the controller, since it is the first screen shown.
        composable("splash") {
            with(SplashDestination(
                context,
                shell,
                shellViewModel,
                trainingViewModel,
                controller,
                preferences
            )) { Content(it) }
        }
        // Missed and setup work only from the preferences and the controller, with no view model.
        composable("missed") { MissedRoute(preferences, controller) }
        composable("setup") { ReminderRoute(preferences, controller) }
        composable("home") { HomeRoute(plans, sessions, trainingViewModel, controller, shell) }
        // The with block makes the new destination object the receiver for Content, and it passes
        // the back stack entry through. The object is not remembered, so it is rebuilt whenever
        // this entry recomposes.
        composable("plan") { with(PlanDestination(plans, controller, shellViewModel)) { Content(it) } }
        composable("growth") { with(GrowthDestination(sessions)) { Content(it) } }
        composable("community") { with(CommunityDestination(controller, shell)) { Content(it) } }
        composable("profile") {
            with(ProfileDestination(
                controller,
                shellViewModel,
                sessions,
                shell
            )) { Content(it) }
        }
        // The id segment is an untyped argument, so it reaches the destination as text through the
        // entry passed to Content.
        composable("edit/{id}") {
            with(EditPlanDestination(
                shellViewModel,
                controller,
                shell,
                plans
            )) { Content(it) }
        }
        // The value from the history callback is put straight into the path, so a session id of 42
        // becomes "detail/42", which the detail route below matches.
        composable("history") { HistoryScreen(sessions) { controller.navigate("detail/$it") } }
        composable("detail/{id}") { with(SessionDetailDestination(sessions, controller)) { Content(it) } }
        composable("sync") { with(NasDestination(controller, shellViewModel, shell)) { Content(it) } }
        composable("permissions") { with(PermissionsDestination(controller)) { Content(it) } }
        composable("reminders") { with(ReminderSettingsDestination(controller)) { Content(it) } }
        composable("updates") { with(UpdateDestination(controller)) { Content(it) } }
        // Only this route gets the training State, alongside both view models and the controller.
        composable("training") {
            TrainingRoute(
                shellViewModel,
                trainingViewModel,
                controller,
                training
            )
        }
    }
}
