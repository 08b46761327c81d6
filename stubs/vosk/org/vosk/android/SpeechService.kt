// Small working replacement for vosk-android's SpeechService (com.alphacephei:vosk-android is not
// served): reads the microphone with AudioRecord on its own thread, feeds the real
// org.vosk.Recognizer and reports its results to the listener on the main thread.
package org.vosk.android

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.IOException
import kotlin.math.roundToInt
import org.vosk.Recognizer

class SpeechService(private val recognizer: Recognizer, sampleRate: Float) {
    // 0.2 s of 16-bit mono samples per read
    private val bufferSize = (sampleRate * 0.2f).roundToInt()
    private val main = Handler(Looper.getMainLooper())
    private var thread: Thread? = null

    @SuppressLint("MissingPermission")
    private val recorder = AudioRecord(
        MediaRecorder.AudioSource.VOICE_RECOGNITION,
        sampleRate.toInt(),
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        bufferSize * 2,
    )

    init {
        if (recorder.state == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release()
            throw IOException("Failed to initialize recorder. Microphone might be already in use.")
        }
    }

    fun startListening(listener: RecognitionListener): Boolean {
        if (thread != null) return false
        thread = Thread { listen(listener) }.also { it.start() }
        return true
    }

    private fun listen(listener: RecognitionListener) {
        recorder.startRecording()
        if (recorder.recordingState == AudioRecord.RECORDSTATE_STOPPED) {
            recorder.stop()
            main.post { listener.onError(IOException("Failed to start recording. Microphone might be already in use.")) }
            return
        }
        val buffer = ShortArray(bufferSize)
        while (!Thread.currentThread().isInterrupted) {
            val read = recorder.read(buffer, 0, buffer.size)
            if (read < 0) {
                recorder.stop()
                main.post { listener.onError(IOException("Error reading from the microphone.")) }
                return
            }
            if (recognizer.acceptWaveForm(buffer, read)) {
                val result = recognizer.result
                main.post { listener.onResult(result) }
            } else {
                val partial = recognizer.partialResult
                main.post { listener.onPartialResult(partial) }
            }
        }
        recorder.stop()
        val last = recognizer.finalResult
        main.post { listener.onFinalResult(last) }
    }

    /** Stops listening and waits for the reading thread, so the recognizer is free afterwards. */
    fun stop(): Boolean {
        val running = thread ?: return false
        running.interrupt()
        runCatching { running.join() }
        thread = null
        return true
    }

    fun shutdown() {
        stop()
        recorder.release()
    }
}
