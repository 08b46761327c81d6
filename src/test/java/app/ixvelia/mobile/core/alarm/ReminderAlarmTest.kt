/*
 * Drives the reminder chain under Robolectric: AlarmScheduler arming alarms, AlarmReceiver
 * handling a fire or a boot, ReminderService ringing with its notification and overlay, and
 * AlarmActivity handing off to training. Every test starts from seed, which resets Android
 * statics, allows exact alarms and writes three plans to LocalStore. Assertions read the shadow
 * AlarmManager's alarms by their intent data URI, along with the next started service or activity.
 * They also check the pending plan id in LocalStore, which the receiver sets and the service
 * checks.
 */
package app.ixvelia.mobile.core.alarm

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import app.ixvelia.mobile.AndroidStatics
import app.ixvelia.mobile.MainActivity
import app.ixvelia.mobile.R
import app.ixvelia.mobile.core.data.LocalStore
import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.TrainingSession
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class ReminderAlarmTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val alarmManager = context.getSystemService(AlarmManager::class.java)
    private val plan = TrainingPlan("p1", "u1", scheduledTime = "07:30", startsOn = "2020-01-01")

    @Before
    fun seed() {
        // Runs first, so the view model factory and FileProvider use this test's Application and
        // folders.
        AndroidStatics.forget()
        // Exact alarms are allowed by default, and the repeat-day test turns them off for itself.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val store = LocalStore(context)
        // Three plans: p1 at 07:30, p2 at 21:00, and a disabled plan with id off, which the boot
        // test expects to stay unarmed.
        store.write(store.read().copy(plans = listOf(plan, TrainingPlan("p2", "u1", scheduledTime = "21:00"), TrainingPlan("off", "u1", enabled = false))))
    }

    /**
     * Finds the alarm whose PendingIntent carries that data URI. The result is null when none
     * match or when more than one does, so a duplicate alarm would also fail a not-null check.
     */
    private fun alarmFor(uri: String) = shadowOf(alarmManager).scheduledAlarms.singleOrNull { shadowOf(it.operation).savedIntent.data.toString() == uri }

    /**
     * Runs queued main-looper work, such as a sent broadcast reaching its receiver.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Creates the service and delivers one start with flags 0 and start id 1.
     */
    private fun runService(intent: Intent) = Robolectric.buildService(ReminderService::class.java, intent).create().startCommand(0, 1)

    @Test
    fun `the fired alarm rings the plan and its notification opens training`() {
        AlarmScheduler(context).schedule(plan)
        val alarm = alarmFor("ixvelia://plan/p1")!!
        // A non-null alarmClockInfo means the alarm was set as an alarm clock, which is the exact
        // path.
        assertNotNull(alarm.alarmClockInfo)
        // A fired alarm is spent: the receiver must arm the next occurrence itself.
        shadowOf(alarmManager).fireAlarm(alarm); idle()
        // The fire leaves p1 pending and a fresh alarm for p1 in place.
        assertEquals("p1", LocalStore(context).pending())
        assertNotNull(alarmFor("ixvelia://plan/p1"))

        val started = shadowOf(context).nextStartedService
        assertEquals(ReminderService::class.java.name, started.component?.className)
        // Feeds the intent the receiver started into a real service run, so its foreground
        // notification can be read.
        val service = runService(started).get()
        val note = shadowOf(service).lastForegroundNotification
        assertEquals("该起势了", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("马步 · 07:30 · 5分钟", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.drawable.ic_ixvelia_foreground, note.smallIcon.resId)
        assertTrue(note.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val open = shadowOf(note.contentIntent)
        assertTrue(open.isActivityIntent)
        assertEquals(MainActivity::class.java.name, open.savedIntent.component?.className)
        // enter-training is the extra the content intent uses to send MainActivity into training.
        assertTrue(open.savedIntent.getBooleanExtra("enter-training", false))
        assertEquals("进入起势", note.actions.single().title.toString())
        // The full-screen alarm screen is set only where the system allows it (from API 34).
        val fullScreen = if (context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()) AlarmActivity::class.java.name else null
        assertEquals(fullScreen, note.fullScreenIntent?.let { shadowOf(it).savedIntent.component?.className })
    }

    @Test
    fun `a plan trained today only arms its next alarm, and an earlier pending plan keeps priority`() {
        val store = LocalStore(context)
        // Session s1 on p1, as the test name has it, marks p1 as trained today. The fire therefore
        // leaves nothing pending and starts no service, yet still re-arms p1.
        store.write(store.read().copy(sessions = listOf(TrainingSession("s1", "p1", "u1"))))
        AlarmReceiver().onReceive(context, Intent(context, AlarmReceiver::class.java).putExtra("plan", "p1"))
        assertNull(store.pending())
        assertNull(shadowOf(context).nextStartedService)
        assertNotNull(alarmFor("ixvelia://plan/p1"))

        // Second case: p2 is already pending and p1 has no session, so the fire for p1 leaves p2
        // pending and starts the service for p2.
        store.setPending("p2")
        store.write(store.read().copy(sessions = emptyList()))
        AlarmReceiver().onReceive(context, Intent(context, AlarmReceiver::class.java).putExtra("plan", "p1"))
        assertEquals("p2", store.pending())
        assertEquals("p2", shadowOf(context).nextStartedService.getStringExtra("plan"))
    }

    @Test
    fun `a repeat day already past goes to next week, inexact without the grant, and disabling cancels`() {
        // Without the exact grant the alarm is set inexact, which shows as a null alarmClockInfo.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val today = LocalDate.now()
        // 00:00 today is already past, so when only today's weekday repeats, the next run is seven
        // days on. On a Wednesday, for example, it is next Wednesday at 00:00 local time.
        val weekly = plan.copy(scheduledTime = "00:00", repeatDays = setOf(today.dayOfWeek.value))
        AlarmScheduler(context).schedule(weekly)
        val alarm = alarmFor("ixvelia://plan/p1")!!
        assertNull(alarm.alarmClockInfo)
        assertEquals(today.plusDays(7).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.triggerAtMs)
        // Scheduling a disabled copy cancels the existing alarm rather than arming a new one.
        AlarmScheduler(context).schedule(weekly.copy(enabled = false))
        assertNull(alarmFor("ixvelia://plan/p1"))
    }

    @Test
    fun `a boot re-arms every enabled plan and resumes the pending one two seconds later`() {
        LocalStore(context).setPending("p2")
        // Boot arrives as a broadcast, and idle lets the receiver run.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); idle()
        assertNotNull(alarmFor("ixvelia://plan/p1"))
        assertNotNull(alarmFor("ixvelia://plan/p2"))
        assertNull(alarmFor("ixvelia://plan/off"))
        // Resume alarms use their own resume URI, so they sit beside p2's plan alarm without
        // replacing it.
        val resume = alarmFor("ixvelia://resume/p2")!!
        assertEquals("p2", shadowOf(resume.operation).savedIntent.getStringExtra("plan"))
        // The trigger time lies 1 to 2000 ms ahead of now: the two-second delay minus the time
        // already spent in the test.
        assertTrue(resume.triggerAtMs - System.currentTimeMillis() in 1..2000)
    }

    @Test
    fun `the ringing follows ringer and Do Not Disturb each second and ends with nothing pending`() {
        LocalStore(context).setPending("p1")
        // In vibrate ringer mode, the service is expected to vibrate rather than sound.
        context.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_VIBRATE
        val service = runService(Intent(context, ReminderService::class.java)).get(); idle()
        val vibrator = shadowOf(context.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)

        val notifications = context.getSystemService(NotificationManager::class.java)
        // Changing the interruption filter needs policy access, so the shadow grants it first.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        // One second of looper time lets the service's per-second check see Do Not Disturb and
        // stop vibrating while the service stays alive.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(vibrator.isVibrating)
        assertFalse(shadowOf(service).isStoppedBySelf)

        // Clearing pending makes the next per-second check stop the service.
        LocalStore(context).setPending(null)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun `STOP removes the notification and ends the service`() {
        LocalStore(context).setPending("p1")
        ReminderService.start(context, "p1")
        val controller = runService(shadowOf(context).nextStartedService)
        // stop sends a start command with an action set, and it reaches the same controller as
        // start id 2.
        ReminderService.stop(context)
        val stop = shadowOf(context).nextStartedService
        assertNotNull(stop.action)
        controller.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun `the overlay shows when permitted and no screen is started, and enters training`() {
        LocalStore(context).setPending("p1")
        // With overlay permission the service adds one window, and child 1 of that window's root
        // is the enter button.
        ShadowSettings.setCanDrawOverlays(true)
        runService(Intent(context, ReminderService::class.java))
        val views = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views
        val button = (views.single() as ViewGroup).getChildAt(1) as Button
        assertEquals("进入起势", button.text.toString())
        button.performClick()
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertTrue(opened.getBooleanExtra("enter-training", false))
    }

    @Test
    fun `the alarm screen enters training and leaves the back stack`() {
        // setup runs the activity through create, start and resume, so its layout exists.
        val activity = Robolectric.buildActivity(AlarmActivity::class.java).setup().get()
        val layout = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (layout.getChildAt(1) as Button).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertTrue(opened.getBooleanExtra("enter-training", false))
        // SINGLE_TOP lets an existing MainActivity on top of the stack receive the intent instead
        // of a new instance being created.
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
        assertTrue(activity.isFinishing)
    }
}
