/*
 * Holds one user's exercise schedule. The defaults describe a daily 300-second plan starting today
 * with penalties off.
 */
package app.ixvelia.mobile.core.model

import java.time.LocalDate

data class TrainingPlan(
    val id: String,
    val userId: String,
    val exerciseType: ExerciseType = ExerciseType.HORSE_STANCE,
    val scheduledTime: String = "20:30",
    val durationSeconds: Int = 300,
    val poseLevel: PoseLevel = PoseLevel.STANDARD,
    val alarmEnabled: Boolean = true,
    val vibrationEnabled: Boolean = true,
    val repeatDays: Set<Int> = (1..7).toSet(),
    val enabled: Boolean = true,
    val penaltyEnabled: Boolean = false,
    val startsOn: String? = LocalDate.now().toString(),
)
