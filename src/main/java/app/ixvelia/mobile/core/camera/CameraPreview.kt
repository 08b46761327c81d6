/*
 * Shows the front camera in a Compose view and runs each analysis frame through ML Kit pose
 * detection, turning the found landmarks into a PoseResult via PoseRules.evaluate. A
 * DisposableEffect builds the analyzer thread, detector and camera use cases, binds them once the
 * provider future completes on the main thread, and tears them down on dispose. The shared
 * disposed flag lets late frames, detector callbacks and the provider listener drop their work
 * after teardown. Detection or binding failures are reported as a LOST result with zero
 * completion.
 */
package app.ixvelia.mobile.core.camera

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.ixvelia.mobile.core.model.Joint
import app.ixvelia.mobile.core.model.PoseLevel
import app.ixvelia.mobile.core.model.PoseQuality
import app.ixvelia.mobile.core.model.PoseResult
import app.ixvelia.mobile.core.model.PoseRules
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import java.util.concurrent.Executors

@Composable
fun CameraPreview(
    level: PoseLevel,
    onPose: (PoseResult) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The analyzer callbacks outlive recompositions, so they read the newest callback and level
    // through these states instead of restarting the effect and rebinding the camera.
    val onPoseLatest = rememberUpdatedState(onPose)
    val levelLatest = rememberUpdatedState(level)
    // Remembered so one PreviewView survives recomposition; the effect hands its surfaceProvider
    // to Preview and AndroidView displays it.
    val previewView = remember {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }

    // Keyed on lifecycleOwner, so a new owner disposes the old binding and gets a fresh executor,
    // detector and use cases.
    DisposableEffect(lifecycleOwner) {
        val analyzerExecutor = Executors.newSingleThreadExecutor()
        val detector = PoseDetection.getClient(
            PoseDetectorOptions.Builder()
                .setDetectorMode(PoseDetectorOptions.STREAM_MODE)
                .build(),
        )
        val providerFuture = ProcessCameraProvider.getInstance(context)
        // Read by the analyzer, both detector listeners and the provider listener so work arriving
        // after onDispose is dropped.
        var disposed = false
        var provider: ProcessCameraProvider? = null

        // KEEP_ONLY_LATEST discards frames that arrive while one is still in analysis, so
        // detection never queues behind the camera.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        val preview = Preview.Builder().build().apply {
            setSurfaceProvider(previewView.surfaceProvider)
        }

        analysis.setAnalyzer(analyzerExecutor) { frame ->
            val image = frame.image
            // Every frame must be closed before the next is delivered, so even skipped frames are
            // closed here.
            if (image == null || disposed) {
                frame.close()
                return@setAnalyzer
            }

            // Width and height as seen upright, after applying the sensor rotation
            val swapped = frame.imageInfo.rotationDegrees % 180 != 0
            // For example, a rotation of 90 on a 640x480 buffer gives width 480 and height 640.
            val width = if (swapped) frame.height else frame.width
            val height = if (swapped) frame.width else frame.height
            // The frame is closed only in the complete listener, after success or failure, because
            // the detector reads the media image asynchronously.
            detector.process(InputImage.fromMediaImage(image, frame.imageInfo.rotationDegrees))
                .addOnSuccessListener { pose ->
                    if (disposed) return@addOnSuccessListener
                    // ML Kit landmarks: shoulders, hips, knees, ankles
                    val joints = listOf(11, 12, 23, 24, 25, 26, 27, 28).mapNotNull { index ->
                        pose.getPoseLandmark(index)?.let {
                            // Landmarks absent from the pose are dropped by mapNotNull, so the
                            // list can hold fewer than eight joints.
                            Joint(
                                x = it.position.x,
                                y = it.position.y,
                                confidence = it.inFrameLikelihood,
                            )
                        }
                    }
                    // The upright width and height match the coordinate space of the landmark
                    // positions.
                    onPoseLatest.value(PoseRules.evaluate(joints, width, height, levelLatest.value))
                }
                .addOnFailureListener {
                    if (!disposed) {
                        onPoseLatest.value(
                            PoseResult(
                                quality = PoseQuality.LOST,
                                hint = "识别暂不可用，请重新进入训练",
                                completion = 0f,
                            ),
                        )
                    }
                }
                .addOnCompleteListener { frame.close() }
        }

        providerFuture.addListener({
            // The listener runs on the main executor; if the effect was disposed first, binding is
            // skipped.
            if (disposed) return@addListener
            runCatching {
                val ready = providerFuture.get()
                // Kept so onDispose can unbind; stays null if binding never happened.
                provider = ready
                ready.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_FRONT_CAMERA,
                    preview,
                    analysis,
                )
            }.onFailure {
                onPoseLatest.value(
                    PoseResult(
                        quality = PoseQuality.LOST,
                        hint = "前置摄像头不可用，请检查权限或设备",
                        completion = 0f,
                    ),
                )
            }
        }, ContextCompat.getMainExecutor(context))

        // The flag is set and the analyzer cleared before the executor stops and the detector
        // closes, so no new frame reaches a closed detector.
        onDispose {
            disposed = true
            analysis.clearAnalyzer()
            // Unbinding only these two use cases leaves any other bindings on the provider in
            // place.
            provider?.unbind(preview, analysis)
            analyzerExecutor.shutdown()
            detector.close()
        }
    }

    AndroidView(factory = { previewView }, modifier = modifier)
}
