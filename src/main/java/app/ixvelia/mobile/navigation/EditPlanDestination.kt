package app.ixvelia.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.features.ShellState
import app.ixvelia.mobile.features.ShellViewModel
import app.ixvelia.mobile.features.plan.EditPlanScreen

import java.util.UUID

/**
 * Editor route. It resolves the "id" argument to an existing plan or a new one.
 */
internal class EditPlanDestination(
    private val vm: ShellViewModel,
    private val nav: NavHostController,
    private val shellState: State<ShellState>,
    private val plans: List<TrainingPlan>
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        if (isTraceInProgress()) {
            traceEventStart(-1006598368, changed, -1, "app.ixvelia.mobile.navigation.IxveliaNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous> (IxveliaNavigation.kt:83)")
        }
        // Null when the route carries no "id" argument; it then matches no plan and a new plan is
        // made.
        val id = backStackEntry.arguments?.getString("id")
        val user = shellState.value.user
        // Keeps the edited plan until the route id or the user id changes;
        // an unknown id starts a fresh plan for the current user.
        composer.startReplaceGroup(-801286145)
        // Uses `or`, not `||`, so both changed() calls always run; skipping the second would leave
        // its stored key stale for the next comparison.
        val keysChanged = composer.changed(id) or composer.changed(user.id)
        var remembered = composer.rememberedValue()
        // Composer.Empty means nothing is stored yet, as on first composition.
        if (keysChanged || remembered === Composer.Empty) {
            val next = plans.firstOrNull { it.id == id }
            // A new plan gets a random UUID, so two blank plans never share an id.
            remembered = next ?: TrainingPlan(id = UUID.randomUUID().toString(), userId = shellState.value.user.id)
            composer.updateRememberedValue(remembered)
        }
        // The cast holds because this group only ever stores a TrainingPlan.
        val value = remembered as TrainingPlan
        // Must close the group opened above before EditPlanScreen adds its own slots.
        composer.endReplaceGroup()
        EditPlanScreen(
            plan = value,
            onSave = { edited ->
                vm.savePlan(edited)
                nav.popBackStack()
                Unit
            },
            onBack = { nav.popBackStack() },
            composer = composer
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
