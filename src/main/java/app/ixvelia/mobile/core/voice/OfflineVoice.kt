/*
 * Unpacks an offline speech model from assets and builds a 16 kHz recognizer and listening service
 * on it. Every partial, intermediate and final hypothesis goes through one matcher, which calls
 * onStart when the text contains the start word. The closed flag is shared by the unpack
 * callbacks, the listener callbacks and close(). After close() nothing reports status or triggers,
 * and a model that finishes unpacking late is closed instead of used.
 */
package app.ixvelia.mobile.core.voice

import android.content.Context
import android.os.SystemClock
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService
import org.vosk.android.StorageService

/** Listens offline for the spoken start command, using the model unpacked from the app's assets. */
class OfflineVoice(
    private val context: Context,
    private val onStart: () -> Unit,
    private val onStatus: (String) -> Unit,
) : RecognitionListener {
    private var model: Model? = null
    private var recognizer: Recognizer? = null
    private var service: SpeechService? = null
    /**
     * Elapsed-realtime milliseconds of the last trigger, used to space out repeated matches.
     */
    private var lastTrigger = 0L
    private var closed = false

    fun start() {
        onStatus("正在准备离线语音…")
        StorageService.unpack(
            context,
            "model-cn",
            "voice-cn",
            { unpacked ->
                if (closed) unpacked.close() else {
                    // A failure while building the recognizer or service reports the voice as
                    // unavailable; fields already assigned stay set for close() to release.
                    runCatching {
                        model = unpacked
                        recognizer = Recognizer(unpacked, 16000f)
                        service = SpeechService(recognizer!!, 16000f)
                        service!!.startListening(this)
                        onStatus("语音已就绪，说“开始”")
                    }.onFailure { onStatus("语音暂不可用，请返回后重新进入") }
                }
            },
            { if (!closed) onStatus("离线语音加载失败，请返回后重新进入") },
        )
    }

    override fun onPartialResult(hypothesis: String?) = result(hypothesis)

    override fun onResult(hypothesis: String?) = result(hypothesis)

    override fun onFinalResult(hypothesis: String?) = result(hypothesis)

    private fun result(json: String?) {
        if (closed) return
        val text = runCatching {
            val item = JSONObject(json ?: "{}")
            // Final results carry "text" and partial ones carry "partial"; a null or unparsable
            // payload becomes an empty string that never matches.
            item.optString("text", item.optString("partial"))
        }.getOrDefault("").replace(" ", "")
        val now = SystemClock.elapsedRealtime()
        // Partial and final results repeat the same words, so a 3000 ms window stops one utterance
        // firing twice: a match at 10000 ms blocks further matches until after 13000 ms.
        if (text.contains("开始") && now - lastTrigger > 3000) {
            lastTrigger = now
            onStart()
        }
    }

    override fun onError(exception: Exception?) {
        if (!closed) onStatus("未能使用麦克风，请返回后重新进入")
    }

    override fun onTimeout() {
        if (!closed) onStatus("请返回后重新进入")
    }

    fun close() {
        // Set first so callbacks arriving during shutdown are ignored.
        closed = true
        service?.stop()
        service?.shutdown()
        recognizer?.close()
        model?.close()
        service = null
        recognizer = null
        model = null
    }
}
