/*
 * Shows the plan list and turns its actions into navigation or view-model calls: creating and
 * editing both open an edit route on the shared controller, while a status toggle goes straight to
 * the view model without leaving the screen.
 */
package app.ixvelia.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.features.ShellViewModel
import app.ixvelia.mobile.features.plan.PlanScreen

internal class PlanDestination(
    private val plans: List<TrainingPlan>,
    private val nav: NavHostController,
    private val vm: ShellViewModel
) {
    @Composable
    fun AnimatedContentScope.Content(
        entry: NavBackStackEntry,
    ) {
        PlanScreen(
            plans = plans,
            onNewPlan = {
                nav.navigate("edit/new")
            },
            onEditPlan = { nav.navigate("edit/$it") },
            onTogglePlanStatus = { plan, status ->
                vm.togglePlan(plan, status)
            },
        )
    }

}
