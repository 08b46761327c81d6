package app.ixvelia.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.ixvelia.mobile.features.ShellState
import app.ixvelia.mobile.features.community.CommunityScreen

/**
 * Content for the community route. It holds the shell state holder rather than a copied user.
 */
internal class CommunityDestination(
    private val nav: NavHostController,
    private val shellState: State<ShellState>
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        if (isTraceInProgress()) {
            traceEventStart(-1987349150, changed, -1, "app.ixvelia.mobile.navigation.IxveliaNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous> (IxveliaNavigation.kt:81)")
        }
        // The user is read from the state inside composition, so a user change recomposes this
        // screen.
        CommunityScreen(
            currentUser = shellState.value.user,
            onOpenSync = { nav.navigate("sync") },
            composer = composer,
            changed = 0
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
