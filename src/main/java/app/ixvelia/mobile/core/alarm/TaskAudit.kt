/*
 * Backfills missed training sessions: for each day from the last audit up to yesterday, every plan
 * scheduled that day without a recorded session gets a synthetic INTERRUPTED session, and a
 * pending plan carried over from an earlier day is closed out from the saved active-session JSON.
 * New sessions are merged ahead of stored ones in a single write, and the audit day is saved last.
 * Calls are synchronized because ReminderService invokes this every second.
 */
package app.ixvelia.mobile.core.alarm

import android.content.Context

import app.ixvelia.mobile.core.data.LocalStore
import app.ixvelia.mobile.core.model.SessionResult
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.core.model.plannedOn
import app.ixvelia.mobile.core.model.sessionDay

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID

import org.json.JSONObject

object TaskAudit {
    @Synchronized
    fun run(context: Context) {
        val store = LocalStore(context)
        val prefs = context.getSharedPreferences("ixvelia-task-audit", Context.MODE_PRIVATE)
        val today = LocalDate.now()
        // A missing or unparsable day falls back to today, so a first run backfills nothing.
        val last = runCatching { LocalDate.parse(prefs.getString("day", today.toString())) }.getOrDefault(today)
        val floor = today.minusDays(30)
        // Audit each past day since the last run, at most 30 days back
        var cursor = if (last.isBefore(floor)) floor else last
        val data = store.read()
        val added = mutableListOf<TrainingSession>()
        while (cursor < today) {
            data.plans.filter { it.plannedOn(cursor) }.forEach { plan ->
                val recorded = (data.sessions + added).any { it.planId == plan.id && it.sessionDay() == cursor }
                if (!recorded) {
                    val start = cursor.atTime(LocalTime.parse(plan.scheduledTime)).atZone(ZoneId.systemDefault()).toInstant()
                    // Start is the scheduled time that day in the system zone, end is the
                    // following midnight, and all counters are zero.
                    added.add(TrainingSession(UUID.randomUUID().toString(), plan.id, plan.userId, plan.exerciseType, start.toString(),
                        cursor.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toString(), plan.durationSeconds, 0, 0, 0, 0, 0, SessionResult.INTERRUPTED))
                }
            }
            cursor = cursor.plusDays(1)
        }
        val oldDay = context.getSharedPreferences("ixvelia-local-v2", Context.MODE_PRIVATE).getString("pending-day", today.toString())
        if (store.pending() != null && oldDay != today.toString()) {
            store.active()?.let { raw ->
                runCatching {
                    val active = JSONObject(raw)
                    val plan = data.plans.firstOrNull { it.id == store.pending() }
                    if (plan != null) {
                        // Replaces the synthetic entry for the old day with the real partial
                        // session; effective and elapsed are milliseconds truncated to seconds, so
                        // 95400 becomes 95.
                        added.removeAll { it.planId == plan.id && it.sessionDay() == runCatching { LocalDate.parse(oldDay) }.getOrNull() }
                        added.add(TrainingSession(active.getString("id"), plan.id, plan.userId, plan.exerciseType, active.getString("startTime"), Instant.now().toString(),
                            plan.durationSeconds, (active.optLong("effective") / 1000).toInt(), (active.optLong("elapsed") / 1000).toInt(), 0, 0, 0, SessionResult.INTERRUPTED))
                    }
                }
            }
            // Runs even when the active JSON is missing or malformed, so stale pending state is
            // cleared and the reminder stopped either way.
            store.saveActive(null); store.setPending(null); ReminderService.stop(context)
        }
        if (added.isNotEmpty()) {
            val seen = mutableSetOf<String>()
            // Added entries come first, so on a duplicate id the new one is kept; the result is
            // capped at 1000 sessions.
            store.write(data.copy(sessions = (added + data.sessions).filter { seen.add(it.id) }.take(1000)))
            context.getSharedPreferences("ixvelia-preferences", Context.MODE_PRIVATE).edit().putBoolean("show-missed", true).apply()
        }
        // Saved even when nothing was added, so the next run starts from today.
        prefs.edit().putString("day", today.toString()).apply()
    }
}
