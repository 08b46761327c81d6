// Stand-in for vosk-android's RecognitionListener (com.alphacephei:vosk-android is not served).
package org.vosk.android

interface RecognitionListener {
    fun onPartialResult(hypothesis: String?)

    fun onResult(hypothesis: String?)

    fun onFinalResult(hypothesis: String?)

    fun onError(exception: Exception?)

    fun onTimeout()
}
