// Stand-in for ML Kit's InputImage (com.google.mlkit is not served): only wraps the camera frame.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(@Suppress("unused") private val image: Image, @Suppress("unused") private val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image, rotationDegrees)
    }
}
