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

@Composable
internal fun IxveliaNavigation() {
    val nav = rememberNavController()
    // These are resolved outside NavHost, so every destination shares the same ShellViewModel and
    // TrainingViewModel instances.
    val shellViewModel: ShellViewModel = viewModel()
    val shellState by shellViewModel.state.collectAsStateWithLifecycle()
    val trainingViewModel: TrainingViewModel = viewModel()
    val trainingUi by trainingViewModel.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // This is read from the back stack state, so it recomposes on every route change. It decides
    // both whether the bottom bar shows and whether the scaffold padding applies.
    val immersive = shellViewModel.isImmersive(nav.currentBackStackEntryAsState().value?.destination?.route)
    // Mode 0 is private to this app. remember avoids a lookup on every recomposition.
    val prefs = remember { context.getSharedPreferences("ixvelia-shell", 0) }
    // Seeded once per composition and shared by several screens. This is plain remember, so the
    // data is rebuilt when the composition is recreated.
    val plans = remember { seedPlans() }
    val sessions = remember { seedSessions() }
    // Pushes slide in from the right by a fourteenth of the width while fading in over 220 ms. On
    // a 1080 px wide screen the start offset is 77 px. Back navigation only fades, and exits fade
    // out in 150 ms.
    val motionSpec: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
        fadeIn(tween(220)) + slideInHorizontally(tween(220)) { it / 14 }
    }
    val exitMotion: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = { fadeOut(tween(150)) }

    Scaffold(
        bottomBar = {
            if (!immersive) {
                // Before the back stack has a destination, the bar marks "home" as selected.
                IxveliaBottomBar(nav, nav.currentBackStackEntryAsState().value?.destination?.route ?: "home")
            }
        },
    ) { padding ->
        NavHost(
            navController = nav,
            startDestination = "splash",
            // Immersive routes draw edge to edge, without the scaffold padding.
            modifier = if (immersive) Modifier else Modifier.padding(padding),
            enterTransition = motionSpec,
            exitTransition = exitMotion,
            popEnterTransition = { fadeIn(tween(220)) },
            popExitTransition = exitMotion,
        ) {
            composable("splash") {
                SplashScreen(
                    context,
                    shellState,
                    shellViewModel,
                    trainingViewModel,
                    nav,
                    prefs
                )
            }
            composable("missed") { MissedScreen(prefs, nav) }
            composable("setup") { SetupScreen(prefs, nav) }
            composable("home") { HomeScreen(plans, sessions, trainingViewModel, nav, shellState) }
            composable("plan") { PlanScreen(plans, nav, shellViewModel) }
            composable("growth") { GrowthScreen(sessions) }
            composable("community") { CommunityScreen(nav, shellState) }
            composable("profile") {
                ProfileScreen(
                    nav,
                    shellViewModel,
                    sessions,
                    shellState
                )
            }
            composable("edit/{id}") {
                EditScreen(
                    shellViewModel,
                    nav,
                    shellState,
                    plans
                )
            }
            composable("detail/{id}") { DetailScreen(sessions, nav) }
            composable("sync") { SyncScreen(nav, shellViewModel, shellState) }
            composable("permissions") { PermissionsScreen(nav) }
            composable("reminders") { RemindersScreen(nav) }
            composable("updates") { UpdatesScreen(nav) }
            composable("training") {
                TrainingScreen(
                    shellViewModel,
                    trainingViewModel,
                    nav,
                    trainingUi
                )
            }
        }
    }
}
