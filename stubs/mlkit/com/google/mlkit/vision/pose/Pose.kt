// Stand-in for ML Kit pose detection (com.google.mlkit:pose-detection is not served): the members
// CameraPreview calls, with a detector that finds no person, so every frame yields an empty pose.
package com.google.mlkit.vision.pose

import android.graphics.PointF
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions

object PoseDetection {
    @JvmStatic
    fun getClient(options: PoseDetectorOptions): PoseDetector = PoseDetector(options)
}

class PoseDetector internal constructor(@Suppress("unused") private val options: PoseDetectorOptions) {
    /** Always succeeds with a pose holding no landmarks. */
    fun process(image: InputImage): Task<Pose> = Tasks.forResult(Pose(emptyMap()))

    fun close() = Unit
}

class Pose internal constructor(private val landmarks: Map<Int, PoseLandmark>) {
    fun getPoseLandmark(landmarkType: Int): PoseLandmark? = landmarks[landmarkType]
}

class PoseLandmark internal constructor(val position: PointF, val inFrameLikelihood: Float)
