/*
 * Immutable state of one training session: its plan, id, start time text, three Long time
 * counters, pause count and two flags.
 */
package app.ixvelia.mobile.features.training

import app.ixvelia.mobile.core.model.TrainingPlan

data class ActiveTraining(
    val plan: TrainingPlan,
    val id: String,
    val startTime: String,
    val effective: Long,
    val elapsed: Long,
    val penalty: Long,
    val pauses: Int,
    val penalized: Boolean = false,
    val paused: Boolean = false
)
