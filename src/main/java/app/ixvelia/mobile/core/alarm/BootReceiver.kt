/*
 * After a boot broadcast, re-arms all plan alarms. If a reminder was pending, it sends
 * AlarmReceiver a one-off broadcast two seconds later so that reminder restarts.
 */
package app.ixvelia.mobile.core.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.ixvelia.mobile.core.data.LocalStore

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        TaskAudit.run(context)
        AlarmScheduler(context).restore()
        LocalStore(context).pending()?.let { pending ->
            val alarmManager = context.getSystemService(AlarmManager::class.java)
            // Request code 99 and the resume URI keep this PendingIntent separate from the plan's
            // regular alarm.
            val pi = PendingIntent.getBroadcast(context, 99, Intent(context, AlarmReceiver::class.java).setData(Uri.parse("ixvelia://resume/$pending")).putExtra("plan", pending), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // AlarmReceiver keeps the stored pending id, so the reminder restarts only if that
            // plan is still enabled and has no session today.
            if (AlarmScheduler(context).exactAllowed()) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, pi)
            else alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, pi)
        }
    }
}
