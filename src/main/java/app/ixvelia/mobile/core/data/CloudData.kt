package app.ixvelia.mobile.core.data

import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.TrainingSession

/**
 * Groups lists of training plans and sessions as one value.
 */
data class CloudData(
    val plans: List<TrainingPlan>,
    val sessions: List<TrainingSession>
)
