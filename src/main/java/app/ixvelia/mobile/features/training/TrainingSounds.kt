/*
 * Plays short tones that follow a training session's UI state and reports each tone to the
 * recording as a numeric cue. The sound preference is read once. One tone generator is created and
 * then released on dispose. Separate effects are keyed on state, pose quality, an invalid-pose
 * flag and remaining time. Each effect calls beep, which sends the cue even when no generator
 * exists.
 */
package app.ixvelia.mobile.features.training

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import app.ixvelia.mobile.core.media.RecordingState
import app.ixvelia.mobile.core.model.PoseQuality
import app.ixvelia.mobile.core.model.TrainingState
import kotlinx.coroutines.delay

@Composable
fun TrainingSounds(ui: TrainingUi) {
    val context = LocalContext.current
    // Read only on first composition, so a changed preference applies the next time this
    // composable enters composition.
    val enabled = remember {
        context.getSharedPreferences("ixvelia-preferences", Context.MODE_PRIVATE)
            .getBoolean("sound", true)
    }
    if (!enabled) return

    val tone = remember {
        // Construction can throw; on failure tone is null, so beeps are silent but still report
        // cues.
        runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 65) }.getOrNull()
    }
    val lastAlarm = remember { mutableLongStateOf(0L) }
    val lastQuality = remember { mutableStateOf<PoseQuality?>(null) }
    val lastCountdown = remember { mutableIntStateOf(-1) }
    val waiting = ui.state == TrainingState.Preparing || ui.state == TrainingState.WaitingForVoice

    DisposableEffect(Unit) {
        onDispose {
            tone?.stopTone()
            tone?.release()
        }
    }

    LaunchedEffect(ui.state) {
        when (ui.state) {
            is TrainingState.Countdown -> beep(tone, ToneGenerator.TONE_PROP_BEEP, 110)
            TrainingState.TrainingValid -> {
                // Skips the acknowledgement when the last seen quality was already GOOD, so
                // reaching GOOD and valid state together does not beep twice.
                if (lastQuality.value != PoseQuality.GOOD) beep(tone, ToneGenerator.TONE_PROP_ACK, 130)
            }
            TrainingState.Completed -> beep(tone, ToneGenerator.TONE_PROP_ACK, 220)
            TrainingState.Interrupted,
            TrainingState.EmergencyEnd,
            -> tone?.stopTone()
            else -> Unit
        }
    }

    // The beep fires only on a transition into GOOD; keying on waiting also re-runs this when
    // preparation starts or ends.
    LaunchedEffect(ui.quality, waiting) {
        if (ui.quality == PoseQuality.GOOD && lastQuality.value != PoseQuality.GOOD) {
            beep(tone, ToneGenerator.TONE_PROP_ACK, 120)
        }
        lastQuality.value = ui.quality
    }

    val invalid = (
        ui.state == TrainingState.Paused ||
            ui.state == TrainingState.TrainingInvalid ||
            ui.state == TrainingState.TrackingLost
        ) && ui.quality != PoseQuality.GOOD
    LaunchedEffect(invalid) {
        if (!invalid) return@LaunchedEffect
        // The 800 ms grace lets a brief invalid spell end without an alarm, since a change of
        // invalid cancels this loop. lastAlarm survives restarts: an alarm at 10 000 ms and
        // re-entry at 12 000 ms gives a check at 12 800, and 2 800 < 5 000 skips that beep.
        delay(800)
        while (true) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastAlarm.longValue >= 5_000L) {
                beep(tone, ToneGenerator.TONE_SUP_ERROR, 350)
                lastAlarm.longValue = now
            }
            delay(5_000L)
        }
    }

    LaunchedEffect(ui.remaining, ui.state) {
        // Beeps once per value from 10 down to 1; lastCountdown prevents a repeat when only state
        // changes.
        if (ui.state == TrainingState.TrainingValid &&
            ui.remaining in 1..10 &&
            lastCountdown.intValue != ui.remaining
        ) {
            lastCountdown.intValue = ui.remaining
            beep(tone, ToneGenerator.TONE_PROP_BEEP, 90)
        }
    }
}

private fun beep(tone: ToneGenerator?, type: Int, durationMs: Int) {
    // Reports the tone type to the recording as a numeric cue code.
    val cue = when (type) {
        // Error tone maps to 2, acknowledgement to 1, every other tone to 0.
        ToneGenerator.TONE_SUP_ERROR -> 2
        ToneGenerator.TONE_PROP_ACK -> 1
        else -> 0
    }
    RecordingState.cue(cue)
    tone?.startTone(type, durationMs)
}
