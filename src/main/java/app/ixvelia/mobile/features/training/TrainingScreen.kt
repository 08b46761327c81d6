/*
 * Runs the live training page on top of TrainingViewModel and the TrainingUi snapshot passed in.
 * Answering the permission prompt gates both the camera preview and the offline voice recognizer.
 * Camera frames go to training::observe, and a recognized start calls training::start. The ui
 * state chooses between the stance guide, the countdown number and the timer, and adds a resume
 * button after an interruption. Back and the end button share one lambda, and lifecycle hooks call
 * interrupt on stop and on disposal.
 */
package app.ixvelia.mobile.features.training

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.ixvelia.mobile.core.camera.CameraPreview
import app.ixvelia.mobile.core.model.PoseLevel
import app.ixvelia.mobile.core.model.TrainingState
import app.ixvelia.mobile.core.ui.ButtonVariant
import app.ixvelia.mobile.core.ui.IxveliaButton
import app.ixvelia.mobile.core.ui.IxveliaCameraOverlay
import app.ixvelia.mobile.core.ui.IxveliaColors
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.IxveliaTheme
import app.ixvelia.mobile.core.ui.IxveliaTimer
import app.ixvelia.mobile.core.ui.IxveliaTrainingStatus
import app.ixvelia.mobile.core.ui.IxveliaType
import app.ixvelia.mobile.core.voice.OfflineVoice

/**
 * The live training page, always dark. The camera hands each pose to the view model and the
 * spoken "开始" starts the countdown. Back or the end button opens the three-step end dialog while
 * a session is live; leaving the page or the app mid-training interrupts it, and an interrupted
 * session offers to go on.
 */
@Composable
fun TrainingScreen(training: TrainingViewModel, ui: TrainingUi, onExit: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // 0 means the end dialog is closed; 1 to 3 are its steps.
    var endStep by remember { mutableIntStateOf(0) }
    var voiceStatus by remember { mutableStateOf("") }
    // Camera and voice start once the permission prompt has been answered, granted or not; each
    // then shows its own status when it cannot run.
    var answered by remember { mutableStateOf(false) }
    // The result map is ignored, so any answer, even a denial, flips answered.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { answered = true }
    // Keyed on Unit, so the request goes out once each time this screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { permissions.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) }

    // Countdown carries a number and is matched by type, while the other live states are compared
    // by equality. Interrupted and any state not listed count as not running.
    val running = ui.state is TrainingState.Countdown || ui.state in listOf(
        TrainingState.TrainingValid, TrainingState.TrainingWarning, TrainingState.TrainingInvalid,
        TrainingState.TrackingLost, TrainingState.Paused,
    )
    // With no active session there is nothing to confirm, so back or 结束 leaves directly.
    val end = { if (training.hasActive()) endStep = 1 else onExit() }
    BackHandler(onBack = end)

    DisposableEffect(lifecycleOwner) {
        // ON_STOP fires when the activity is no longer visible, such as when the app moves to the
        // background.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) training.interrupt() }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Does nothing once the session has finished.
            training.interrupt()
        }
    }
    // Keyed on answered: no recognizer exists before the answer, and when it flips true a new one
    // is built and started. Disposal or a change of key closes it.
    DisposableEffect(answered) {
        val voice = if (answered) OfflineVoice(context, training::start) { voiceStatus = it }.also { it.start() } else null
        onDispose { voice?.close() }
    }

    IxveliaTheme(true) {
        Box(Modifier.fillMaxSize().background(IxveliaColors.brandBlackStrong)) {
            // Without a plan, the camera receives PoseLevel.STANDARD.
            if (answered) CameraPreview(training.plan?.poseLevel ?: PoseLevel.STANDARD, training::observe, Modifier.fillMaxSize())
            // The stance guide shows until the countdown begins.
            if (!running) IxveliaCameraOverlay(Modifier.fillMaxSize().padding(48.dp))
            Column(
                Modifier.fillMaxSize().systemBarsPadding().padding(20.dp),
                Arrangement.spacedBy(16.dp),
                Alignment.CenterHorizontally,
            ) {
                IxveliaTrainingStatus(ui.quality, ui.hint)
                if (voiceStatus.isNotEmpty()) IxveliaText(voiceStatus, color = IxveliaColors.textSecondaryDark, style = IxveliaType.caption)
                Spacer(Modifier.weight(1f))
                // A countdown shows its number in place of the timer, and every other state shows
                // the remaining time.
                val countdown = ui.state as? TrainingState.Countdown
                if (countdown != null) {
                    IxveliaText("${countdown.number}", color = IxveliaColors.brandOrange, style = IxveliaType.displayTimer)
                } else {
                    IxveliaTimer(ui.remaining)
                }
                Spacer(Modifier.weight(1f))
                if (ui.state == TrainingState.Interrupted) {
                    IxveliaText("本次起势已中断", style = IxveliaType.subtitle)
                    // This appears only for Interrupted, so resuming is offered after a stop and
                    // never during a live state.
                    IxveliaButton("继续起势", training::resumePreparation, Modifier.fillMaxWidth(), large = true)
                }
                TrainingMediaControls(running)
                IxveliaButton("结束", end, Modifier.fillMaxWidth(), ButtonVariant.Ghost)
            }
        }
        TrainingSounds(ui)
        // endStep is the dialog's only state: onContinue sets it back to 0, each onNext adds one,
        // and onEnd resets it before calling emergency.
        if (endStep > 0) {
            EndTrainingDialog(
                step = endStep,
                elapsed = ui.elapsed,
                remaining = ui.remaining,
                onContinue = { endStep = 0 },
                onNext = { endStep++ },
                onEnd = { endStep = 0; training.emergency() },
            )
        }
    }
}
