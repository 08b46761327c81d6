/*
 * Scores one camera frame of a stance hold from eight joints in fixed order: shoulders, hips,
 * knees, then ankles, each as a left then right pair. The checks run in sequence and the first
 * failure returns a message. A frame with missing joints, low-confidence joints or joints outside
 * the frame returns LOST. Form faults return INVALID. A passing frame returns GOOD, scored by its
 * lowest joint confidence.
 */
package app.ixvelia.mobile.core.model

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

object PoseRules {
    fun evaluate(points: List<Joint>, width: Int, height: Int, level: PoseLevel): PoseResult {
        if (points.size != 8) return fail("让肩、髋、膝、踝完整进入画面", PoseQuality.LOST)
        // Bounds are inclusive: a joint exactly on the frame edge still counts as visible.
        if (points.any { it.confidence < 0.65f || it.x < 0 || it.x > width || it.y < 0 || it.y > height }) {
            return fail("让肩、髋、膝、踝完整进入画面", PoseQuality.LOST)
        }
        val leftShoulder = points[0]
        val rightShoulder = points[1]
        val leftHip = points[2]
        val rightHip = points[3]
        val leftKnee = points[4]
        val rightKnee = points[5]
        val leftAnkle = points[6]
        val rightAnkle = points[7]
        // The floor of 1 stops a divide by zero when both shoulders share an x.
        val shoulderWidth = abs(leftShoulder.x - rightShoulder.x).coerceAtLeast(1f)
        // Example: shoulders 100 apart and ankles 130 apart give 1.3, which passes EASY and
        // STANDARD but fails STRICT.
        val stanceRatio = abs(leftAnkle.x - rightAnkle.x) / shoulderWidth
        val minimumStance = when (level) {
            PoseLevel.EASY -> 1.10f
            PoseLevel.STANDARD -> 1.25f
            PoseLevel.STRICT -> 1.40f
        }
        if (stanceRatio < minimumStance) return fail("双脚再打开一些")
        val leftKneeAngle = angle(leftHip, leftKnee, leftAnkle)
        val rightKneeAngle = angle(rightHip, rightKnee, rightAnkle)
        // A smaller knee angle means a deeper bend, so stricter levels demand lower maximums.
        val maximumBend = when (level) {
            PoseLevel.EASY -> 155
            PoseLevel.STANDARD -> 140
            PoseLevel.STRICT -> 125
        }
        // The straighter knee must be at or below the limit; a 150° knee passes EASY but fails
        // STANDARD.
        if (max(leftKneeAngle, rightKneeAngle) > maximumBend) return fail("重心再下降一点")
        if (min(leftKneeAngle, rightKneeAngle) < 55.0) return fail("稍微抬高重心，保持舒适")
        if (abs(leftKneeAngle - rightKneeAngle) > 30.0) return fail("左右重心保持均匀")
        // The first test compares the shoulder midpoint with the hip midpoint horizontally; the
        // second limits shoulder tilt.
        if (abs(leftShoulder.x + rightShoulder.x - (leftHip.x + rightHip.x)) / 2f > 0.30f * shoulderWidth || abs(leftShoulder.y - rightShoulder.y) > shoulderWidth * 0.25f) {
            return fail("保持背部直立")
        }
        return PoseResult(PoseQuality.GOOD, "很好，保持", points.minOf { it.confidence })
    }

    // Angle in degrees at joint b between the segments towards a and c.
    private fun angle(a: Joint, b: Joint, c: Joint): Double {
        val ax = (a.x - b.x).toDouble()
        val ay = (a.y - b.y).toDouble()
        val cx = (c.x - b.x).toDouble()
        val cy = (c.y - b.y).toDouble()
        val dot = ax * cx + ay * cy
        val lengths = hypot(ax, ay) * hypot(cx, cy)
        // When a segment has zero length, dot is 0, so the result is 90°. The clamp keeps rounding
        // inside acos's domain.
        return Math.toDegrees(acos((dot / max(lengths, 0.001)).coerceIn(-1.0, 1.0)))
    }

    /**
     * Failures always report a score of 0.
     */
    private fun fail(message: String, quality: PoseQuality = PoseQuality.INVALID) =
        PoseResult(quality, message, 0f)
}
