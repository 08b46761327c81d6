/*
 * Exercises TaskAudit in a Robolectric context and checks what it leaves behind for missed and
 * pending plans. Each test first seeds LocalStore with one plan and writes the audit's last-run
 * day into its own preferences file. It then calls TaskAudit.run and reads back the sessions, the
 * pending plan, the active training and the show-missed flag. The tests expect past days since the
 * stored day to be back-filled, at most 30 of them and never today. A first run, or a second run
 * on the same day, back-fills nothing.
 */
package app.ixvelia.mobile.core.alarm

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.ixvelia.mobile.core.data.LocalStore
import app.ixvelia.mobile.core.model.ExerciseType
import app.ixvelia.mobile.core.model.SessionResult
import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.core.model.sessionDay
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskAuditTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = LocalStore(context)
    private val today = LocalDate.now()
    /**
     * Starts 40 days back so every day of the 30-day back-fill window falls after the plan's
     * start; the back-fill test expects the plan to be due on each of those days.
     */
    private val plan = TrainingPlan("p1", "u1", scheduledTime = "07:30", startsOn = today.minusDays(40).toString())

    /**
     * Replaces the plans and sessions, then stores lastAudit in ISO form as the audit's last-run
     * day; commit writes at once, so the audit sees the value.
     */
    private fun seed(lastAudit: LocalDate, sessions: List<TrainingSession> = emptyList()) {
        store.write(store.read().copy(plans = listOf(plan), sessions = sessions))
        context.getSharedPreferences("ixvelia-task-audit", Context.MODE_PRIVATE).edit().putString("day", lastAudit.toString()).commit()
    }

    /**
     * The flag that raises the missed page; it reads false when it was never written.
     */
    private fun showMissed() = context.getSharedPreferences("ixvelia-preferences", Context.MODE_PRIVATE).getBoolean("show-missed", false)

    @Test
    fun `a plan missed yesterday is recorded unfinished and raises the missed page`() {
        seed(today.minusDays(1))
        TaskAudit.run(context)
        val missed = store.read().sessions.single()
        assertEquals("p1", missed.planId)
        assertEquals(today.minusDays(1), missed.sessionDay())
        assertEquals(SessionResult.INTERRUPTED, missed.result)
        assertEquals(ExerciseType.HORSE_STANCE, missed.exerciseType)
        // A missed session is expected to end at the midnight that starts today in the device
        // zone, which is the end of the missed day.
        assertEquals(today.atStartOfDay(ZoneId.systemDefault()).toInstant().toString(), missed.endTime)
        assertTrue(showMissed())
    }

    @Test
    fun `back-fill reaches 30 days at most, skips trained days and leaves today out`() {
        // The last audit lies 100 days back, and one session already started at 08:00 five days
        // ago.
        seed(today.minusDays(100), listOf(TrainingSession("done", "p1", "u1", startTime = today.minusDays(5).atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant().toString())))
        TaskAudit.run(context)
        val days = store.read().sessions.filter { it.result == SessionResult.INTERRUPTED }.map { it.sessionDay()!! }.toSet()
        // Days 1 to 30 back, less the trained day 5, give 29 back-filled days; day 31 and earlier,
        // and today, are absent.
        assertEquals((1L..30L).map { today.minusDays(it) }.toSet() - today.minusDays(5), days)
        // 29 interrupted sessions plus the seeded one make 30.
        assertEquals(30, store.read().sessions.size)
    }

    @Test
    fun `a first run and a run already made today back-fill nothing`() {
        // No audit day is stored here, so the first call is a first run and the second is a run
        // already made today.
        store.write(store.read().copy(plans = listOf(plan)))
        TaskAudit.run(context)
        TaskAudit.run(context)
        assertTrue(store.read().sessions.isEmpty())
        assertFalse(showMissed())
    }

    @Test
    fun `a plan left pending from yesterday ends as its partial session`() {
        seed(today.minusDays(1))
        val started = today.minusDays(1).atTime(7, 35).atZone(ZoneId.systemDefault()).toInstant().toString()
        // The active training is saved as JSON with millisecond counters; 120_000 and 150_000 are
        // expected back as 120 and 150 seconds.
        store.saveActive(JSONObject().put("id", "a1").put("startTime", started).put("effective", 120_000L).put("elapsed", 150_000L).toString())
        // Written straight into the preferences because setPending stamps the current day, and
        // this plan must look pending since yesterday.
        context.getSharedPreferences("ixvelia-local-v2", Context.MODE_PRIVATE).edit().putString("pending", "p1").putString("pending-day", today.minusDays(1).toString()).commit()
        TaskAudit.run(context)
        // Only one session results: the partial one takes yesterday's place and keeps the active
        // training's id and start.
        val partial = store.read().sessions.single()
        assertEquals("a1", partial.id)
        assertEquals(started, partial.startTime)
        assertEquals(120, partial.effectiveSeconds)
        assertEquals(150, partial.elapsedSeconds)
        assertEquals(SessionResult.INTERRUPTED, partial.result)
        assertNull(store.pending())
        assertNull(store.active())
        assertTrue(showMissed())
    }

    @Test
    fun `a plan pending since today stays pending`() {
        // The last audit is today and setPending stamps today, so the plan is still within its own
        // day and must stay pending.
        seed(today)
        store.setPending("p1")
        TaskAudit.run(context)
        assertEquals("p1", store.pending())
    }
}
