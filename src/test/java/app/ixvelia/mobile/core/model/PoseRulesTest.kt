/*
 * Feeds PoseRules.evaluate hand-built sets of eight joints and checks the quality, hint and
 * confidence it reports at each PoseLevel. The pose helper builds a symmetric stance whose ankle
 * spread, knee spread, shoulder shift, shoulder tilt and joint confidence can each be changed on
 * its own. Each test moves one of these measures across a level's threshold and checks the result
 * on both sides of it.
 */
package app.ixvelia.mobile.core.model

import org.junit.Assert.assertEquals
import org.junit.Test

class PoseRulesTest {
    // Shoulders 100 apart around x = 400; ankle and knee values are half distances from the centre.
    private fun pose(ankle: Float = 90f, leftKnee: Float = 140f, rightKnee: Float = leftKnee, shift: Float = 0f, tilt: Float = 0f, confidence: Float = 0.9f) = listOf(
        Joint(350 + shift, 100f, confidence), Joint(450 + shift, 100 + tilt, confidence),
        Joint(360f, 300f, 0.8f), Joint(440f, 300f, confidence),
        Joint(400 - leftKnee, 400f, confidence), Joint(400 + rightKnee, 400f, confidence),
        Joint(400 - ankle, 500f, confidence), Joint(400 + ankle, 500f, confidence),
    )

    /**
     * Evaluates in a frame 800 wide and 640 high, at STANDARD unless told otherwise.
     */
    private fun check(points: List<Joint>, level: PoseLevel = PoseLevel.STANDARD) = PoseRules.evaluate(points, 800, 640, level)

    @Test
    fun `a wide deep even upright stance is good and reports the weakest confidence`() {
        // The joints run shoulders, hips, knees, ankles, each left then right. The left hip's
        // confidence is fixed at 0.8 while the rest get 0.9, so the weakest confidence reported is
        // 0.8. Ankles 180 apart against shoulders 100 apart give a ratio of 1.8.
        assertEquals(PoseResult(PoseQuality.GOOD, "很好，保持", 0.8f), check(pose(), PoseLevel.STRICT))
    }

    @Test
    fun `missing, unsure or out of frame joints count as lost`() {
        val lost = PoseResult(PoseQuality.LOST, "让肩、髋、膝、踝完整进入画面", 0f)
        // Dropping the first joint leaves seven; a lost result reports confidence 0.
        assertEquals(lost, check(pose().drop(1)))
        // 0.6 on every joint but the left hip is too unsure.
        assertEquals(lost, check(pose(confidence = 0.6f)))
        // Ankles at x = -10 and 810 lie outside the 800-wide frame.
        assertEquals(lost, check(pose(ankle = 410f)))
    }

    @Test
    fun `each level asks for a wider stance`() {
        // Ankles 130 apart give a ratio of 1.3, ankles 120 apart 1.2.
        assertEquals(PoseQuality.GOOD, check(pose(ankle = 65f, leftKnee = 130f), PoseLevel.STANDARD).quality)
        // STRICT refuses 1.3, and STANDARD refuses the 1.2 that EASY accepts, so the minimum ratio
        // rises with each level; an invalid result reports confidence 0.
        assertEquals(PoseResult(PoseQuality.INVALID, "双脚再打开一些", 0f), check(pose(ankle = 65f, leftKnee = 130f), PoseLevel.STRICT))
        assertEquals(PoseQuality.GOOD, check(pose(ankle = 60f, leftKnee = 130f), PoseLevel.EASY).quality)
        assertEquals("双脚再打开一些", check(pose(ankle = 60f, leftKnee = 130f), PoseLevel.STANDARD).hint)
    }

    @Test
    fun `each level asks for a deeper bend, and too deep is refused`() {
        // Knee angles: 110 gives about 134 degrees, 100 about 143, 80 about 164.
        assertEquals(PoseQuality.GOOD, check(pose(leftKnee = 110f), PoseLevel.STANDARD).quality)
        // rightKnee defaults to leftKnee, so both knees bend alike; 134 degrees passes STANDARD
        // but not STRICT.
        assertEquals("重心再下降一点", check(pose(leftKnee = 110f), PoseLevel.STRICT).hint)
        assertEquals(PoseQuality.GOOD, check(pose(leftKnee = 100f), PoseLevel.EASY).quality)
        assertEquals("重心再下降一点", check(pose(leftKnee = 100f), PoseLevel.STANDARD).hint)
        // 164 degrees is too straight even for EASY.
        assertEquals("重心再下降一点", check(pose(leftKnee = 80f), PoseLevel.EASY).hint)
        // 300 gives about 47 degrees.
        assertEquals(PoseResult(PoseQuality.INVALID, "稍微抬高重心，保持舒适", 0f), check(pose(leftKnee = 300f), PoseLevel.EASY))
    }

    @Test
    fun `knees more than 30 degrees apart are uneven`() {
        // About 108 against 74 degrees.
        assertEquals("左右重心保持均匀", check(pose(leftKnee = 140f, rightKnee = 200f), PoseLevel.EASY).hint)
    }

    @Test
    fun `shoulders drifting or tilting break the posture`() {
        // A shoulder shift of 29 and a tilt of 24 still pass, while 31 or 26 fail, so with
        // shoulders 100 apart the limits lie between those values.
        assertEquals(PoseQuality.GOOD, check(pose(shift = 29f, tilt = 24f)).quality)
        assertEquals(PoseResult(PoseQuality.INVALID, "保持背部直立", 0f), check(pose(shift = 31f)))
        assertEquals("保持背部直立", check(pose(tilt = 26f)).hint)
    }
}
