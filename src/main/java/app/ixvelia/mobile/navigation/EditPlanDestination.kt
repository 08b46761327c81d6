/*
 * Resolves the plan to edit from the back stack entry's id argument, falling back to a new plan,
 * and shows it in the edit screen. Saving hands the edited plan to the view model and then pops
 * this screen; going back only pops.
 */
package app.ixvelia.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.features.ShellState
import app.ixvelia.mobile.features.ShellViewModel
import app.ixvelia.mobile.features.plan.EditPlanScreen

import java.util.UUID

internal class EditPlanDestination(
    private val vm: ShellViewModel,
    private val nav: NavHostController,
    private val shellState: State<ShellState>,
    private val plans: List<TrainingPlan>
) {
    @Composable
    fun AnimatedContentScope.Content(
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing arguments bundle or id key gives null here, which matches no plan whose id is
        // set.
        val id = backStackEntry.arguments?.getString("id")
        val user = shellState.value.user
        // Keeps the edited plan until the route id or the user id changes;
        // an unknown id starts a fresh plan for the current user.
        val plan = remember(id, user.id) {
            // The fresh plan gets a random UUID as its id, not the id taken from the route.
            plans.firstOrNull { it.id == id } ?: TrainingPlan(id = UUID.randomUUID().toString(), userId = user.id)
        }
        EditPlanScreen(
            plan = plan,
            onSave = { edited ->
                vm.savePlan(edited)
                nav.popBackStack()
            },
            onBack = { nav.popBackStack() },
        )
    }

}
