/*
 * Waits before leaving the splash screen, skipping the wait when the local store reports something
 * pending, then passes every argument on to SplashDestination.enter.
 */
package app.ixvelia.mobile.navigation

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import app.ixvelia.mobile.core.data.LocalStore
import app.ixvelia.mobile.features.ShellState
import app.ixvelia.mobile.features.ShellViewModel
import app.ixvelia.mobile.features.training.TrainingViewModel

import kotlinx.coroutines.delay

internal suspend fun enterAfterDelay(
    context: Context,
    nav: NavHostController,
    prefs: SharedPreferences,
    vm: ShellViewModel,
    shellState: State<ShellState>,
    training: TrainingViewModel,
) {
// A new LocalStore is built from the context on each call, and any non-null result from pending()
// counts as practice.
val hasPractice = LocalStore(context).pending() != null
// Enter at once when something is pending, otherwise wait a moment first
delay(if (hasPractice) 0L else 1_400L)
SplashDestination.enter(context, nav, prefs, vm, shellState, training)
}
