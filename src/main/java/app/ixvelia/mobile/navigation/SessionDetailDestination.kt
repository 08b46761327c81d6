/*
 * Shows one training session's details, found by matching the route's "id" argument against a
 * session list fixed when this destination is built.
 */
package app.ixvelia.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.features.history.SessionDetailScreen

class SessionDetailDestination(
    private val sessions: List<TrainingSession>,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(back: NavBackStackEntry) {
        // Null when the entry has no arguments or no "id" string.
        val sid = back.arguments?.getString("id")
        // When no session's id equals sid, nothing is composed and the destination stays blank.
        sessions.firstOrNull { it.id == sid }?.let { s ->
            SessionDetailScreen(s, onBack = { nav.popBackStack() })
        }
    }
}
