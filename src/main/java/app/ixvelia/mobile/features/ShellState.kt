/*
 * Holds the snapshot the shell screens render: all users, the selected one, plans and sessions.
 */
package app.ixvelia.mobile.features

import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.core.model.User

data class ShellState(
    val users: List<User>,
    val user: User,
    val plans: List<TrainingPlan>,
    val sessions: List<TrainingSession>,
)
