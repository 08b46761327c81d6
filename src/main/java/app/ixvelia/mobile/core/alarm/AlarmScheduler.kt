/*
 * Arms one alarm per plan for its next repeat-day occurrence. It also starts a reminder for a plan
 * whose time today has passed without a session. A stored pending plan id limits reminders to one
 * plan at a time.
 */
package app.ixvelia.mobile.core.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import app.ixvelia.mobile.MainActivity
import app.ixvelia.mobile.core.data.LocalStore
import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.plannedOn
import app.ixvelia.mobile.core.model.sessionDay
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime

class AlarmScheduler(private val context: Context) {
    private val manager = context.getSystemService(AlarmManager::class.java)

    fun exactAllowed(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms()

    fun schedule(plan: TrainingPlan) {
        val intent = Intent(context, AlarmReceiver::class.java).setData(Uri.parse("ixvelia://plan/${plan.id}")).putExtra("plan", plan.id)
        // Every plan uses request code 0, so the per-plan data URI is what keeps their
        // PendingIntents distinct.
        val pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Cancelling first means a disabled plan, or one with no repeat days, ends up with no
        // alarm.
        manager.cancel(pi)
        if (!plan.enabled || plan.repeatDays.isEmpty()) return
        val now = ZonedDateTime.now()
        val todayTime = LocalTime.parse(plan.scheduledTime)
        // Next occurrence within the coming week that falls on one of the plan's repeat days
        val next = (0L..7L).map { now.toLocalDate().plusDays(it).atTime(todayTime).atZone(now.zone) }
            .first { it > now && it.dayOfWeek.value in plan.repeatDays }
        val trigger = next.toInstant().toEpochMilli()
        // An alarm-clock alarm fires exactly and shows MainActivity as its target. Without exact
        // permission, the inexact fallback may fire late.
        if (exactAllowed()) {
            val show = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            manager.setAlarmClock(AlarmManager.AlarmClockInfo(trigger, show), pi)
        } else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi)
    }

    fun resumeDue() {
        val store = LocalStore(context)
        if (store.pending() != null) return
        val data = store.read()
        val today = LocalDate.now(); val now = LocalTime.now()
        // Among plans due today whose time has passed and that have no session today, the earliest
        // is chosen. Times are compared as strings.
        val due = data.plans.filter { plannedOn(it, today) && LocalTime.parse(it.scheduledTime) <= now && data.sessions.none { s -> s.planId == it.id && sessionDay(s) == today } }.minByOrNull { it.scheduledTime } ?: return
        store.setPending(due.id); ReminderService.start(context, due.id)
    }

    /**
     * Disabled plans pass through schedule too, which only cancels their alarm.
     */
    fun restore() = LocalStore(context).read().plans.forEach(::schedule)
}
