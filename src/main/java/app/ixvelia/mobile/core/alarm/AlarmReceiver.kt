/*
 * Handles a fired plan alarm. It starts the reminder service unless that plan already has a
 * session today, and always re-arms the plan's next alarm.
 */
package app.ixvelia.mobile.core.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.ixvelia.mobile.core.data.LocalStore
import app.ixvelia.mobile.core.model.sessionDay
import java.time.LocalDate

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        TaskAudit.run(context)
        val store = LocalStore(context)
        // A missing extra, an unknown id or a disabled plan ends here without re-arming.
        val plan = store.read().plans.firstOrNull { it.id == intent.getStringExtra("plan") && it.enabled } ?: return
        if (store.read().sessions.any { it.planId == plan.id && sessionDay(it) == LocalDate.now() }) { AlarmScheduler(context).schedule(plan); return }
        // An existing pending plan is kept, so the reminder may be for an earlier plan rather than
        // the one that fired.
        if (store.pending() == null) store.setPending(plan.id)
        ReminderService.start(context, store.pending()!!)
        AlarmScheduler(context).schedule(plan)
    }
}
