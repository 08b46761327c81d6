/*
 * Checks the model's date rules: the days a TrainingPlan is planned on, and the local day a
 * TrainingSession falls on. Both the extension and the top-level forms of plannedOn and sessionDay
 * are called and are expected to agree. Plans are checked against their repeat days, their start
 * date and their enabled flag, and sessions against the device's time zone.
 */
package app.ixvelia.mobile.core.model

import java.time.LocalDate
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScheduleRulesTest {
    // 2026-03-02 is a Monday.
    private val monday = LocalDate.of(2026, 3, 2)
    /**
     * The checks below show repeat days 1 and 3 to be Monday and Wednesday; the start is the
     * Sunday before monday.
     */
    private val plan = TrainingPlan("p", "u", repeatDays = setOf(1, 3), startsOn = "2026-03-01")

    @Test
    fun `a plan is due on its enabled repeat days from its start date`() {
        assertTrue(plan.plannedOn(monday))
        assertTrue(plannedOn(plan, monday.plusDays(2)))
        assertFalse(plan.plannedOn(monday.plusDays(1)))
        // The Monday a week earlier falls before the start date.
        assertFalse(plan.plannedOn(monday.minusDays(7)))
        assertFalse(plan.copy(enabled = false).plannedOn(monday))
    }

    @Test
    fun `a missing or unreadable start date counts as today`() {
        val today = LocalDate.now()
        val daily = TrainingPlan("p", "u", startsOn = null)
        assertTrue(daily.plannedOn(today))
        assertFalse(daily.plannedOn(today.minusDays(1)))
        // An unreadable start is treated like a missing one, so yesterday is not planned.
        assertFalse(daily.copy(startsOn = "soon").plannedOn(today.minusDays(1)))
    }

    @Test
    fun `a session's day is its start in the device zone, or null when unreadable`() {
        val zone = TimeZone.getDefault()
        // Shanghai is 8 hours ahead of UTC, so 20:00Z on 1 March is 04:00 on Monday 2 March.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            val session = TrainingSession("s", "p", "u", startTime = "2026-03-01T20:00:00Z")
            assertEquals(monday, session.sessionDay())
            assertEquals(monday, sessionDay(session))
            assertNull(session.copy(startTime = "yesterday").sessionDay())
        } finally {
            // Restores the JVM default zone so later tests run in the zone they started with.
            TimeZone.setDefault(zone)
        }
    }
}
