/*
 * Adapts togglePlan into a callback that keeps this view model.
 */
package app.ixvelia.mobile.navigation

import app.ixvelia.mobile.features.ShellViewModel

internal fun ShellViewModel.togglePlanReference(): (String, Boolean) -> Unit = { plan, done ->
    togglePlan(plan, done)
}
