/*
 * Runs one guided training session: it restores an unfinished session saved as JSON in LocalStore,
 * then moves the UI state through preparation, a timed alarm, a countdown and a tracking loop, and
 * writes a session record when the session ends. Pose frames arrive through observe, which updates
 * lastPose and lastGood. The countdown loop in start reads those two fields every 200 ms to decide
 * whether the engine counts time. One ticker job at a time owns the preparation timer or the
 * tracking loop. Each transition first cancels the previous job. The finish step clears the saved
 * state and resumes alarm scheduling.
 */
package app.ixvelia.mobile.features.training

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.ixvelia.mobile.core.alarm.AlarmScheduler
import app.ixvelia.mobile.core.alarm.ReminderService
import app.ixvelia.mobile.core.alarm.TaskAudit
import app.ixvelia.mobile.core.data.LocalStore
import app.ixvelia.mobile.core.model.PoseQuality
import app.ixvelia.mobile.core.model.PoseResult
import app.ixvelia.mobile.core.model.SessionResult
import app.ixvelia.mobile.core.model.TrainingEngine
import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.core.model.TrainingState
import com.google.gson.Gson
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TrainingViewModel(application: Application) : AndroidViewModel(application) {
    private val store = LocalStore(application)
    private val gson = Gson()
    /**
     * publish copies the engine counters into this state in whole seconds, so the UI never reads
     * the engine directly.
     */
    private val mutable = MutableStateFlow(TrainingUi())
    val ui: StateFlow<TrainingUi> = mutable.asStateFlow()
    /**
     * A non-null plan marks an existing session. Only dismissResult clears it, even after the
     * session finishes.
     */
    var plan: TrainingPlan? = null; private set
    private var engine: TrainingEngine? = null
    private var session = ""
    /**
     * This holds an ISO-8601 instant string. It is compared by local calendar day to end sessions
     * that cross midnight.
     */
    private var started = ""
    private var ticker: Job? = null
    /**
     * This is the elapsedRealtime in milliseconds of the last observed pose. A pose older than 800
     * ms counts as stale.
     */
    private var lastPose = 0L
    private var lastGood = false
    private var preparedAt = 0L

    init {
        TaskAudit.run(application)
        // A parse failure or a missing entry yields null, which is treated as having no saved
        // session.
        val restored = runCatching { gson.fromJson(store.active(), ActiveTraining::class.java) }.getOrNull()
        if (restored != null) {
            plan = restored.plan
            session = restored.id
            started = restored.startTime
            // The target is converted to milliseconds, for example 300 s becomes 300000 ms. The
            // saved counters are then copied back into the new engine.
            engine = TrainingEngine(restored.plan.durationSeconds * 1000L, restored.plan.penaltyEnabled).also {
                it.effectiveMillis = restored.effective
                it.elapsedMillis = restored.elapsed
                it.penaltyMillis = restored.penalty
                it.pauseCount = restored.pauses
                it.penalized = restored.penalized
                it.paused = restored.paused
            }
            // A restored session always reappears as Interrupted, so the user must resume it
            // explicitly.
            publish(TrainingState.Interrupted)
        }
    }

    /**
     * Interrupted, Preparing and all running states count as active. Only the three end states do
     * not.
     */
    fun hasActive() = plan != null && mutable.value.state !in listOf(TrainingState.Completed, TrainingState.EmergencyEnd, TrainingState.Idle)

    fun prepare(selected: TrainingPlan) {
        // An unfinished session takes precedence, and the newly selected plan is ignored.
        if (hasActive()) return resumePreparation()
        plan = selected
        session = UUID.randomUUID().toString()
        started = Instant.now().toString()
        engine = TrainingEngine(selected.durationSeconds * 1000L, selected.penaltyEnabled)
        store.setPending(selected.id)
        resumePreparation()
    }

    fun resumePreparation() {
        // A session started on an earlier local day is ended as aborted instead of being resumed.
        if (started.isNotEmpty() && Instant.parse(started).atZone(ZoneId.systemDefault()).toLocalDate() != LocalDate.now()) { finish(true); return }
        ticker?.cancel()
        ReminderService.stop(getApplication())
        lastPose = 0L; lastGood = false; preparedAt = SystemClock.elapsedRealtime()
        publish(TrainingState.Preparing); persist()
        ticker = viewModelScope.launch {
            // This polls every 250 ms until 120000 ms have passed. It uses elapsedRealtime, so
            // wall-clock changes do not shorten the wait.
            do { delay(250) } while (SystemClock.elapsedRealtime() - preparedAt < 120_000)
            publish(TrainingState.Alarming); plan?.let { ReminderService.start(getApplication(), it.id) }
        }
    }

    fun observe(pose: PoseResult) {
        lastPose = SystemClock.elapsedRealtime(); lastGood = pose.quality == PoseQuality.GOOD
        mutable.update { it.copy(hint = pose.hint, quality = pose.quality) }
    }

    fun start() {
        if (mutable.value.state !in listOf(TrainingState.Preparing, TrainingState.WaitingForVoice)) return
        // Starting requires a GOOD pose seen within the last 800 ms. Otherwise only a hint is
        // shown.
        if (!lastGood || SystemClock.elapsedRealtime() - lastPose > 800) { mutable.update { it.copy(hint = "先调整好姿势，再说开始") }; return }
        ticker?.cancel()
        ticker = viewModelScope.launch {
            // The countdown publishes 3, 2, 1 and 0, one second apart, so tracking begins about
            // four seconds after start is called.
            for (i in 3 downTo 0) { publish(TrainingState.Countdown(i)); delay(1000) }
            var last = SystemClock.elapsedRealtime()
            var persistedAt = last
            while (true) {
                delay(200)
                val now = SystemClock.elapsedRealtime()
                // For example, if the last pose came 900 ms ago, the frame is not fresh. The state
                // becomes TrackingLost and quality is forced to LOST.
                val fresh = now - lastPose <= 800
                val valid = lastGood && fresh
                val running = engine!!
                // The engine receives the measured delta, not the nominal 200 ms, so timer delays
                // do not lose time.
                running.tick(now - last, valid)
                last = now
                val next = when {
                    running.completed -> TrainingState.Completed
                    valid -> TrainingState.TrainingValid
                    // A fresh but not-GOOD pose pauses the session, unless the quality is LOST.
                    fresh && mutable.value.quality != PoseQuality.LOST -> TrainingState.Paused
                    else -> TrainingState.TrackingLost
                }
                publish(next)
                if (!fresh) mutable.update { it.copy(hint = "暂未识别到全身，请回到画面中央", quality = PoseQuality.LOST) }
                if (next == TrainingState.Completed) return@launch finish(false)
                if (Instant.parse(started).atZone(ZoneId.systemDefault()).toLocalDate() != LocalDate.now()) return@launch finish(true)
                // Saving at most once per second limits store writes while keeping the loss after
                // a process death small.
                if (now - persistedAt >= 1000) {
                    persist()
                    persistedAt = now
                }
            }
        }
    }

    private fun publish(stage: TrainingState) {
        val e = engine
        mutable.update {
            it.copy(
                state = stage,
                target = ((e?.targetMillis ?: 300_000L) / 1000L).toInt(),
                effective = ((e?.effectiveMillis ?: 0L) / 1000L).toInt(),
                elapsed = ((e?.elapsedMillis ?: 0L) / 1000L).toInt(),
                penalty = ((e?.penaltyMillis ?: 0L) / 1000L).toInt(),
                pauseCount = e?.pauseCount ?: 0
            )
        }
    }

    private fun persist() {
        val currentPlan = plan ?: return
        val e = engine ?: return
        store.saveActive(gson.toJson(ActiveTraining(currentPlan, session, started, e.effectiveMillis, e.elapsedMillis, e.penaltyMillis, e.pauseCount, e.penalized, e.paused)))
    }

    fun interrupt() {
        if (!hasActive() || mutable.value.state == TrainingState.Interrupted) return
        // Clearing lastGood means a fresh GOOD pose is needed before start can be called again.
        ticker?.cancel(); lastGood = false; publish(TrainingState.Interrupted); persist()
        plan?.let { ReminderService.start(getApplication(), it.id) }
    }

    fun emergency() { ticker?.cancel(); finish(true) }

    private fun finish(aborted: Boolean) {
        publish(if (aborted) TrainingState.EmergencyEnd else TrainingState.Completed)
        // The saved and pending entries are cleared before the plan check, so they are removed
        // even when no plan exists.
        ReminderService.stop(getApplication()); store.saveActive(null); store.setPending(null)
        val selected = plan ?: return
        val ui = mutable.value
        // The planned duration is target plus penalty. The ratio is 100 × effective / elapsed, so
        // 240 over 300 gives 80. It is clamped to 0..100 and is 0 when elapsed is 0.
        val record = TrainingSession(session, selected.id, selected.userId, selected.exerciseType, started, Instant.now().toString(), ui.target + ui.penalty, ui.effective, ui.elapsed, ui.penalty, ui.pauseCount, if (ui.elapsed > 0) (100 * ui.effective / ui.elapsed).coerceIn(0, 100) else 0, if (aborted) SessionResult.EMERGENCY_STOP else SessionResult.COMPLETED)
        val data = store.read()
        // The new record goes first and replaces any record with the same id. At most 1000 records
        // are kept.
        store.write(data.copy(sessions = (listOf(record) + data.sessions.filter { it.id != session }).take(1000)))
        // After persisting the training result, restore the reminder schedule.
        AlarmScheduler(getApplication()).resumeDue()
    }

    /**
     * Clearing the plan makes hasActive false, so the next prepare starts a new session.
     */
    fun dismissResult() { plan = null; engine = null; publish(TrainingState.Idle) }

}
