/*
 * Immutable record of one training session. Start and end times are stored as ISO-8601 text, and
 * endTime stays null unless a value is passed in.
 */
package app.ixvelia.mobile.core.model

import java.time.Instant

/**
 * Default startTime is read from the clock each time an instance is built.
 */
data class TrainingSession(
    val id: String,
    val planId: String,
    val userId: String,
    val exerciseType: ExerciseType = ExerciseType.HORSE_STANCE,
    val startTime: String = Instant.now().toString(),
    val endTime: String? = null,
    val targetSeconds: Int = 300,
    val effectiveSeconds: Int = 0,
    val elapsedSeconds: Int = 0,
    val penaltySeconds: Int = 0,
    val pauseCount: Int = 0,
    val poseScore: Int = 0,
    val result: SessionResult = SessionResult.COMPLETED,
)
