// Stand-in for ML Kit's PoseDetectorOptions (com.google.mlkit:pose-detection is not served).
package com.google.mlkit.vision.pose.defaults

class PoseDetectorOptions private constructor(@Suppress("unused") private val detectorMode: Int) {
    class Builder {
        private var mode = STREAM_MODE

        fun setDetectorMode(detectorMode: Int): Builder = apply { mode = detectorMode }

        fun build() = PoseDetectorOptions(mode)
    }

    companion object {
        /**
         * ML Kit also defines SINGLE_IMAGE_MODE; this stub does not.
         */
        const val STREAM_MODE = 1
    }
}
