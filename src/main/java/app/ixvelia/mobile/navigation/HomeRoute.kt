/*
 * Shows the home TodayScreen with plans, sessions and the user taken from shell state, and turns
 * its callbacks into navigation. Start goes through beginTraining; create, detail and profile go
 * to their routes.
 */
package app.ixvelia.mobile.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.features.ShellState
import app.ixvelia.mobile.features.home.TodayScreen
import app.ixvelia.mobile.features.training.TrainingViewModel

/**
 * shell.value is read during composition, so a new user in shell state recomposes the screen.
 */
@Composable
internal fun HomeRoute(
    plans: List<TrainingPlan>,
    sessions: List<TrainingSession>,
    training: TrainingViewModel,
    nav: NavHostController,
    shell: State<ShellState>,
) = TodayScreen(
    user = shell.value.user,
    plans = plans,
    sessions = sessions,
    onStart = { beginTraining(training, nav, it) },
    onCreate = { nav.navigate("plan") },
    onDetail = { nav.navigate("detail/$it") },
    onProfile = { nav.navigate("profile") },
)
