/*
 * Drives TrainingEngine with ticks of elapsed time and a pose-valid flag, then checks its
 * counters: effective and elapsed time, pauses, penalties and completion. The constructor takes a
 * target in milliseconds and whether penalties apply. The tests step across each rule's boundary,
 * such as one second of valid pose and three seconds of a lapse.
 */
package app.ixvelia.mobile.core.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TrainingEngineTest {
    /**
     * Splits a span into 500 ms ticks and drops any remainder below 500, so 1_500 becomes three
     * ticks.
     */
    private fun TrainingEngine.run(millis: Long, valid: Boolean) = repeat((millis / 500).toInt()) { tick(500, valid) }

    @Test
    fun `a tick credits at most 500 ms while elapsed counts it all`() {
        val engine = TrainingEngine(10_000, false)
        // A 2 s tick adds only 500 ms to effective time but the full 2 s to elapsed time.
        engine.tick(2_000, true)
        assertEquals(500, engine.effectiveMillis)
        assertEquals(2_000, engine.elapsedMillis)
        engine.tick(1_000, false)
        assertEquals(500, engine.effectiveMillis)
    }

    @Test
    fun `pauses count lapses, and a lapse ends only after a second of valid pose`() {
        val engine = TrainingEngine(60_000, false)
        engine.run(1_500, false)
        assertEquals(1, engine.pauseCount)
        // 400 ms of valid pose is under a second, so the lapse goes on and the invalid tick after
        // it adds no pause.
        engine.tick(400, true)
        engine.tick(400, false)
        assertEquals(1, engine.pauseCount)
        engine.run(1_000, true)
        assertFalse(engine.paused)
        // After a full second of valid pose the lapse has ended, so one invalid tick starts a
        // second pause.
        engine.tick(100, false)
        assertEquals(2, engine.pauseCount)
    }

    @Test
    fun `one 60 s penalty per lapse of three seconds, only when enabled`() {
        val engine = TrainingEngine(60_000, true)
        engine.run(2_500, false)
        assertEquals(0, engine.penaltyMillis)
        // Twelve and a half seconds of one lapse still cost just one 60 s penalty.
        engine.run(10_000, false)
        assertEquals(60_000, engine.penaltyMillis)
        engine.run(1_000, true)
        // After the first lapse has ended, a new lapse earns a second penalty once it reaches
        // three seconds.
        engine.run(3_000, false)
        assertEquals(120_000, engine.penaltyMillis)

        val off = TrainingEngine(60_000, false)
        off.run(5_000, false)
        // With penalties off, the lapse still marks the engine penalized but adds no time.
        assertTrue(off.penalized)
        assertEquals(0, off.penaltyMillis)
    }

    @Test
    fun `completion waits for the target plus the penalty, and credit stops there`() {
        val engine = TrainingEngine(1_000, true)
        // The three-second lapse raises the goal from 1_000 to 61_000 ms.
        engine.run(3_000, false)
        engine.run(1_000, true)
        assertFalse(engine.completed)
        engine.run(60_000, true)
        assertTrue(engine.completed)
        engine.run(1_000, true)
        // Effective time stops at 61_000 ms even though more valid time followed.
        assertEquals(61_000, engine.effectiveMillis)
    }
}
