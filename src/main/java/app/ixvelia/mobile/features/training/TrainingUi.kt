/*
 * Immutable snapshot of the training screen's state, whose defaults describe an idle session.
 */
package app.ixvelia.mobile.features.training

import app.ixvelia.mobile.core.model.PoseQuality
import app.ixvelia.mobile.core.model.TrainingState

data class TrainingUi(
    val state: TrainingState = TrainingState.Idle,
    val target: Int = 300,
    val effective: Int = 0,
    val elapsed: Int = 0,
    val penalty: Int = 0,
    val hint: String = "把手机放稳，让全身进入画面",
    val quality: PoseQuality = PoseQuality.LOST,
    val pauseCount: Int = 0,
) {
    /**
     * Penalty adds to the goal: target 300, penalty 20 and effective 310 give 10, and the result
     * never drops below zero.
     */
    val remaining: Int
        get() = (target + penalty - effective).coerceAtLeast(0)
}
