/*
 * Checks that LocalStore round-trips its data through SharedPreferences. It covers the default
 * data on a first read, a full LocalData write and read, and the slots for the pending plan and
 * the active training. The first two tests read back through a new LocalStore, so the values must
 * come from the preferences file and not from one object's memory.
 */
package app.ixvelia.mobile.core.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.ixvelia.mobile.core.model.PoseLevel
import app.ixvelia.mobile.core.model.SessionResult
import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.core.model.User
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The same file the store keeps its pending plan in, read directly to see the stored day.
     */
    private val prefs = context.getSharedPreferences("ixvelia-local-v2", Context.MODE_PRIVATE)

    @Test
    fun `a first run keeps one selected trainer`() {
        // With nothing stored, the first read yields exactly one user, who is also the selected
        // one.
        val first = LocalStore(context).read()
        assertEquals(1, first.users.size)
        assertEquals(first.users.single().id, first.selectedUserId)
        // A second store reading the same file returns equal data, so the default user and its id
        // stay the same between reads.
        assertEquals(first, LocalStore(context).read())
    }

    @Test
    fun `written data reads back whole`() {
        // Fields beyond the ids are filled in, including a non-ASCII name, a set of repeat days,
        // an enum level and a result, so any field the store drops or mangles breaks the equality.
        val data = LocalData(
            listOf(User("u", "小林", "media:1")),
            "u",
            listOf(TrainingPlan("p", "u", durationSeconds = 120, poseLevel = PoseLevel.STRICT, repeatDays = setOf(2, 6), penaltyEnabled = true, startsOn = null)),
            listOf(TrainingSession("s", "p", "u", endTime = "2026-03-01T20:05:00Z", effectiveSeconds = 90, pauseCount = 2, result = SessionResult.EMERGENCY_STOP)),
        )
        LocalStore(context).write(data)
        assertEquals(data, LocalStore(context).read())
    }

    @Test
    fun `the pending plan keeps the day it became pending, and the active training its JSON`() {
        val store = LocalStore(context)
        store.setPending("p")
        store.saveActive("{\"id\":\"s\"}")
        assertEquals("p", store.pending())
        // setPending also records today's ISO date under pending-day.
        assertEquals(LocalDate.now().toString(), prefs.getString("pending-day", null))
        assertEquals("{\"id\":\"s\"}", store.active())
        // Passing null clears both the plan and its day, and clears the active JSON.
        store.setPending(null)
        store.saveActive(null)
        assertNull(store.pending())
        assertNull(prefs.getString("pending-day", null))
        assertNull(store.active())
    }
}
