package app.ixvelia.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry

import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.features.growth.GrowthScreen

/**
 * Content for the growth route. It only renders the sessions captured at construction.
 */
internal class GrowthDestination(
    private val sessions: List<TrainingSession>
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        // The start and end calls must stay paired around the screen call, both guarded by the
        // same check.
        if (isTraceInProgress()) {
            traceEventStart(-330240893, changed, -1, "app.ixvelia.mobile.navigation.IxveliaNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous> (IxveliaNavigation.kt:80)")
        }
        // changed = 0 makes the screen check its own inputs.
        GrowthScreen(
            sessions = sessions,
            composer = composer,
            changed = 0
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
