/*
 * Runs an alarm-style reminder as a foreground service: every start posts an ongoing high-priority
 * notification, may add a floating overlay when no app activity is visible, then polls once a
 * second. Each poll runs TaskAudit, ends the service once LocalStore reports no pending plan, and
 * otherwise re-derives the effective ringer mode, restarting looping sound and repeating vibration
 * only when that mode changes. The companion's start and stop are the entry points; stop only
 * sends a STOP intent after a start, and the handler, player, vibrator and overlay are released on
 * STOP or destroy.
 */
package app.ixvelia.mobile.core.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import app.ixvelia.mobile.MainActivity
import app.ixvelia.mobile.R
import app.ixvelia.mobile.core.data.LocalStore

class ReminderService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var overlay: View? = null
    /**
     * Sentinel outside the ringer-mode constants, so the first poll always counts as a change and
     * applies sound or vibration.
     */
    private var mode = -99

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * promote runs here and again on every start command so startForeground follows
     * startForegroundService promptly and the notification text reflects the current pending plan.
     */
    override fun onCreate() { super.onCreate(); promote() }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        promote()
        if (intent?.action == STOP) {
            // Clearing queued callbacks first keeps the polling loop from restarting sound after
            // it has been silenced.
            handler.removeCallbacksAndMessages(null)
            stopSound()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        showOverlay()
        // Removes a loop left by an earlier start, so repeated starts never run two polls in
        // parallel.
        handler.removeCallbacksAndMessages(null)
        handler.post(object : Runnable {
            override fun run() {
                // The audit may clear the pending plan, for example after the day has rolled over,
                // so it runs before the pending check below.
                TaskAudit.run(this@ReminderService)
                if (LocalStore(this@ReminderService).pending() == null) {
                    // Returning without reposting ends the loop; onDestroy then releases sound,
                    // vibration and overlay.
                    stopSelf(startId)
                    return
                }
                val audio = getSystemService(AudioManager::class.java)
                val policy = getSystemService(NotificationManager::class.java).currentInterruptionFilter
                // Any active Do Not Disturb filter is treated as silent
                val current = if (policy == NotificationManager.INTERRUPTION_FILTER_ALL) audio.ringerMode else AudioManager.RINGER_MODE_SILENT
                // Only a change restarts output: for example, normal to vibrate stops the
                // ringtone, skips startSound and starts vibration, while an unchanged mode leaves
                // running output alone.
                if (current != mode) {
                    mode = current
                    stopSound()
                    if (mode == AudioManager.RINGER_MODE_NORMAL) startSound()
                    if (mode == AudioManager.RINGER_MODE_VIBRATE || (mode == AudioManager.RINGER_MODE_NORMAL && audio.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER))) {
                        vibrator = getSystemService(Vibrator::class.java)
                        // Waveform of 0 ms delay, 350 ms on, 1500 ms off, repeating from index 0
                        // until stopSound cancels it.
                        runCatching { vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 350, 1500), 0)) }
                    }
                }
                handler.postDelayed(this, 1000)
            }
        })
        return START_NOT_STICKY
    }

    private fun promote() {
        val manager = getSystemService(NotificationManager::class.java)
        // The channel is silent and non-vibrating because sound and vibration are driven by the
        // poll loop according to the ringer mode.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "起势提醒", NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(null, null); enableVibration(false); description = "到点提示与待完成任务"
        })
        // Distinct request codes 40 and 41 keep the two PendingIntents from replacing each other
        // under FLAG_UPDATE_CURRENT.
        val enter = PendingIntent.getActivity(this, 40, Intent(this, MainActivity::class.java).putExtra("enter-training", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val full = PendingIntent.getActivity(this, 41, Intent(this, AlarmActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Null when nothing is pending or the id matches no plan, which selects the fallback text;
        // duration is shown in whole minutes by integer division, so 90 seconds shows as 1.
        val plan = LocalStore(this).read().plans.firstOrNull { it.id == LocalStore(this).pending() }
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_ixvelia_foreground)
            .setContentTitle("该起势了")
            .setContentText(plan?.let { "${it.exerciseType.title} · ${it.scheduledTime} · ${it.durationSeconds / 60}分钟" } ?: "本次起势还未完成")
            .setContentIntent(enter).setOngoing(true).setCategory(NotificationCompat.CATEGORY_ALARM).setPriority(NotificationCompat.PRIORITY_MAX)
            .addAction(0, "进入起势", enter)
        // From API 34 full-screen intents need the user's grant; without it the notification is
        // posted without a full-screen launch of AlarmActivity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || manager.canUseFullScreenIntent()) builder.setFullScreenIntent(full, true)
        // The fixed id 40 makes each promote call replace the same notification rather than add
        // another.
        startForeground(40, builder.build())
    }

    private fun startSound() {
        runCatching {
            // player is assigned before setup, so if setDataSource or prepare throws, stopSound
            // still releases the half-built instance.
            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                setDataSource(this@ReminderService, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)); isLooping = true; prepare(); start()
            }
        }
    }
    private fun stopSound() {
        // stop can throw in some player states, so it is guarded while release and vibration
        // cancel still run.
        runCatching { player?.stop() }; player?.release(); player = null; vibrator?.cancel()
    }
    private fun showOverlay() {
        // Shows at most one overlay, needs the draw-over-apps permission, and is skipped while any
        // app activity is started.
        if (overlay != null || !Settings.canDrawOverlays(this) || ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        runCatching {
            val root = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; setPadding(40, 24, 40, 24); setBackgroundColor(Color.rgb(34, 34, 34))
                addView(TextView(this@ReminderService).apply { text = "该起势了"; textSize = 24f; setTextColor(Color.WHITE) })
                // NEW_TASK is required because the activity is started from a service context.
                addView(Button(this@ReminderService).apply { text = "进入起势"; setOnClickListener { startActivity(Intent(this@ReminderService, MainActivity::class.java).putExtra("enter-training", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)) } })
            }
            val params = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
            params.gravity = Gravity.TOP; params.y = 100
            getSystemService(WindowManager::class.java).addView(root, params); overlay = root
        }
    }
    override fun onDestroy() {
        // Resetting the flag makes later stop calls no-ops until start is called again.
        requested = false
        handler.removeCallbacksAndMessages(null); stopSound(); overlay?.let { runCatching { getSystemService(WindowManager::class.java).removeView(it) } }; overlay = null; super.onDestroy()
    }
    companion object {
        private const val STOP = "app.ixvelia.mobile.STOP_REMINDER"
        private const val CHANNEL = "ixvelia-alarm-v4"
        /**
         * Lets stop avoid launching a fresh service just to deliver STOP to it.
         */
        @Volatile private var requested = false
        /**
         * If startForegroundService throws, for example when background starts are disallowed, the
         * flag is rolled back.
         */
        fun start(context: Context, id: String) { requested = true; runCatching { ContextCompat.startForegroundService(context, Intent(context, ReminderService::class.java).putExtra("plan", id)) }.onFailure { requested = false } }
        fun stop(context: Context) {
            if (!requested) return
            runCatching { context.startService(Intent(context, ReminderService::class.java).setAction(STOP)) }
        }
    }
}
