package app.ixvelia.mobile.core.data

import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.core.model.User

/**
 * Everything kept on the phone: all trainers with their plans and sessions, and the selected one.
 */
data class LocalData(
    val users: List<User>,
    val selectedUserId: String?,
    val plans: List<TrainingPlan>,
    val sessions: List<TrainingSession>,
)
