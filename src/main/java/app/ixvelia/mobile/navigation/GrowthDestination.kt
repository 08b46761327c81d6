/*
 * Shows the growth screen for a training session list fixed when the destination is created;
 * nothing from the back stack entry is used.
 */
package app.ixvelia.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry

import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.features.growth.GrowthScreen

internal class GrowthDestination(
    private val sessions: List<TrainingSession>
) {
    @Composable
    fun AnimatedContentScope.Content(
        entry: NavBackStackEntry,
    ) {
        // A changed session list only reaches this screen through a new destination instance.
        GrowthScreen(
            sessions = sessions,
        )
    }

}
