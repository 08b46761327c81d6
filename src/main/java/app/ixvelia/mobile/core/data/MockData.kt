package app.ixvelia.mobile.core.data

import app.ixvelia.mobile.core.model.PoseLevel
import app.ixvelia.mobile.core.model.SessionResult
import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.core.model.User
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Sample trainer, plans and sessions for the previews.
 */
object MockData {
    val users = listOf(User("preview-user", "小林"))

    val plans = listOf(
        TrainingPlan("preview-evening", "preview-user"),
        TrainingPlan("preview-morning", "preview-user", scheduledTime = "07:00", durationSeconds = 180, poseLevel = PoseLevel.EASY, repeatDays = setOf(1, 3, 5)),
    )

    val sessions = listOf(
        TrainingSession("preview-1", "preview-evening", "preview-user", startTime = Instant.now().minus(1, ChronoUnit.DAYS).toString(), effectiveSeconds = 300, elapsedSeconds = 342, pauseCount = 1, poseScore = 86),
        TrainingSession("preview-2", "preview-evening", "preview-user", startTime = Instant.now().minus(2, ChronoUnit.DAYS).toString(), effectiveSeconds = 145, elapsedSeconds = 200, pauseCount = 3, poseScore = 62, result = SessionResult.EMERGENCY_STOP),
    )
}
