/*
 * Switches between the running training screen and the result screen, based on the training state.
 * When the state is Completed or EmergencyEnd, it refreshes shell data and shows the results. The
 * result actions call dismissResult before leaving.
 */
package app.ixvelia.mobile.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController

import app.ixvelia.mobile.core.model.TrainingState
import app.ixvelia.mobile.features.ShellViewModel
import app.ixvelia.mobile.features.training.TrainingCompleteScreen
import app.ixvelia.mobile.features.training.TrainingScreen
import app.ixvelia.mobile.features.training.TrainingUi
import app.ixvelia.mobile.features.training.TrainingViewModel

@Composable
internal fun TrainingRoute(
    vm: ShellViewModel,
    training: TrainingViewModel,
    nav: NavHostController,
    uiState: State<TrainingUi>,
) {
    // Delegating through uiState reads it in composition, so each new TrainingUi recomposes this
    // route.
    val ui by uiState
    if (ui.state == TrainingState.Completed || ui.state == TrainingState.EmergencyEnd) {
        // Runs once each time the finished state changes
        LaunchedEffect(ui.state) { vm.refresh() }
        // History goes home first and then opens "history", so it is pushed after navigateHome.
        TrainingCompleteScreen(
            ui = ui,
            onHistory = { training.dismissResult(); navigateHome(nav); nav.navigate("history") },
            onDone = { training.dismissResult(); navigateHome(nav) },
        )
    } else {
        // Any other state shows the live session, whose exit only navigates home.
        TrainingScreen(training, ui) { navigateHome(nav) }
    }
}
