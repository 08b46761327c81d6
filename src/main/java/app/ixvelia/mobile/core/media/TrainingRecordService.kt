package app.ixvelia.mobile.core.media

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.IntentCompat
import app.ixvelia.mobile.R
import java.io.File
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/**
 * Records the screen during training with the "consent" result of MediaProjection. "media-highest"
 * keeps the screen's own size as far as the encoder allows, otherwise half of it; "record-sound"
 * adds an audio track carrying the training cue tones. The video goes to the gallery when the
 * service is stopped with stopService or the system ends the capture.
 */
class TrainingRecordService : Service() {
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var encoder: Encoder? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val consent = intent?.let { IntentCompat.getParcelableExtra(it, "consent", Intent::class.java) }
        promote()
        if (encoder != null) return START_NOT_STICKY
        if (consent == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        runCatching { begin(consent) }.onFailure {
            RecordingState.status.value = "录像启动失败，训练可继续"
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun promote() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "起势录像", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_ixvelia_foreground)
            .setContentTitle("正在录制训练画面")
            .setContentText("离开训练页停止录制")
            .setOngoing(true)
            .build()
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0
        ServiceCompat.startForeground(this, 42, notification, type)
    }

    private fun begin(consent: Intent) {
        val preferences = getSharedPreferences("ixvelia-preferences", MODE_PRIVATE)
        val metrics = resources.displayMetrics
        val scale = if (preferences.getBoolean("media-highest", true)) 1 else 2
        val video = MediaCodec.createEncoderByType(VIDEO)
        // Encoders take even sizes; a size the encoder cannot take is reduced step by step.
        var width = metrics.widthPixels / scale and 1.inv()
        var height = metrics.heightPixels / scale and 1.inv()
        val capabilities = video.codecInfo.getCapabilitiesForType(VIDEO).videoCapabilities
        while (!capabilities.isSizeSupported(width, height) && width > 64 && height > 64) {
            width = width * 3 / 4 and 1.inv()
            height = height * 3 / 4 and 1.inv()
        }
        video.configure(
            MediaFormat.createVideoFormat(VIDEO, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, capabilities.bitrateRange.clamp(width * height * 6))
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            },
            null,
            null,
            MediaCodec.CONFIGURE_FLAG_ENCODE,
        )
        val surface = video.createInputSurface()
        video.start()
        val audio = if (preferences.getBoolean("record-sound", true)) {
            MediaCodec.createEncoderByType(AUDIO).apply {
                configure(
                    MediaFormat.createAudioFormat(AUDIO, RATE, 1).apply {
                        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                        setInteger(MediaFormat.KEY_BIT_RATE, 64_000)
                    },
                    null,
                    null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE,
                )
                start()
            }
        } else {
            null
        }
        val file = File(cacheDir, "record-${TrainingMedia.stamp()}.mp4")
        val running = Encoder(video, audio, file)
        val capture = getSystemService(MediaProjectionManager::class.java).getMediaProjection(Activity.RESULT_OK, consent)
        projection = capture
        // The system's own stop (from the status bar or another capture) ends the service too.
        capture.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                stopSelf()
            }
        }, Handler(Looper.getMainLooper()))
        display = capture.createVirtualDisplay("起势录像", width, height, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null)
        encoder = running
        if (audio != null) RecordingState.cues = running::cue
        RecordingState.recording.value = true
        RecordingState.status.value = "录像中"
        running.start()
    }

    override fun onDestroy() {
        RecordingState.cues = null
        display?.release()
        display = null
        projection?.stop()
        projection = null
        // The encoder thread finishes the file and saves it on its own.
        encoder?.finish()
        encoder = null
        super.onDestroy()
    }

    /** Drains the encoders into the muxer and writes the cue tones as the audio track. */
    private inner class Encoder(private val video: MediaCodec, private val audio: MediaCodec?, private val file: File) : Thread("起势录像") {
        private val muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        private val tracks = mutableMapOf<MediaCodec, Int>()
        private var started = false
        private var wrote = false
        @Volatile private var stopping = false
        @Volatile private var pendingCue = -1
        private var toneFrequency = 0.0
        private var toneLeft = 0
        private var samples = 0L
        private val begun = System.nanoTime()

        fun cue(code: Int) {
            pendingCue = code
        }

        fun finish() {
            stopping = true
        }

        override fun run() {
            val info = MediaCodec.BufferInfo()
            val saved = runCatching {
                while (!stopping) {
                    if (audio != null) feed(audio, false)
                    drain(video, info)
                    if (audio != null) drain(audio, info)
                    Thread.sleep(5)
                }
                video.signalEndOfInputStream()
                if (audio != null) feed(audio, true)
                var ended = 0
                val waiting = System.currentTimeMillis()
                while (ended < listOfNotNull(video, audio).size && System.currentTimeMillis() - waiting < 3_000) {
                    if (drain(video, info)) ended++
                    if (audio != null && drain(audio, info)) ended++
                }
                if (started) muxer.stop()
                wrote
            }.getOrDefault(false)
            runCatching { muxer.release() }
            listOfNotNull(video, audio).forEach { runCatching { it.stop() }; it.release() }
            val kept = saved && runCatching {
                TrainingMedia.save(this@TrainingRecordService, "起势_${TrainingMedia.stamp()}.mp4", "video/mp4", Environment.DIRECTORY_MOVIES) { out ->
                    file.inputStream().use { it.copyTo(out) }
                }
            }.getOrDefault(false)
            file.delete()
            RecordingState.recording.value = false
            RecordingState.status.value = if (kept) "录像已保存到相册" else "录像保存失败，请检查存储空间"
        }

        // Hands the encoder silence or the current cue tone, as much as real time has reached.
        private fun feed(codec: MediaCodec, last: Boolean) {
            while (last || samples * 1_000_000_000L / RATE < System.nanoTime() - begun) {
                val index = codec.dequeueInputBuffer(if (last) 10_000 else 0)
                if (index < 0) return
                val buffer = codec.getInputBuffer(index)?.order(ByteOrder.nativeOrder()) ?: return
                buffer.clear()
                val count = minOf(CHUNK, buffer.remaining() / 2)
                val cue = pendingCue
                if (cue >= 0) {
                    pendingCue = -1
                    // Roughly the pitch and length of the tone TrainingSounds plays for the code.
                    toneFrequency = when (cue) { 2 -> 440.0; 1 -> 1320.0; else -> 880.0 }
                    toneLeft = RATE * (when (cue) { 2 -> 350; 1 -> 130; else -> 110 }) / 1000
                }
                for (i in 0 until count) {
                    val value = if (toneLeft > 0) {
                        toneLeft--
                        (sin(2 * PI * toneFrequency * (samples + i) / RATE) * 9_000).toInt()
                    } else {
                        0
                    }
                    buffer.putShort(value.toShort())
                }
                val time = (begun / 1000) + samples * 1_000_000L / RATE
                samples += count
                codec.queueInputBuffer(index, 0, count * 2, time, if (last) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                if (last) return
            }
        }

        // Returns true once the encoder reports the end of its stream.
        private fun drain(codec: MediaCodec, info: MediaCodec.BufferInfo): Boolean {
            while (true) {
                // Until the muxer starts, an encoder whose track is known keeps its output.
                if (!started && tracks.containsKey(codec)) return false
                val index = codec.dequeueOutputBuffer(info, if (stopping) 10_000 else 0)
                when {
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        tracks[codec] = muxer.addTrack(codec.outputFormat)
                        if (tracks.size == listOfNotNull(video, audio).size) {
                            muxer.start()
                            started = true
                        }
                    }
                    index < 0 -> return false
                    else -> {
                        val data = codec.getOutputBuffer(index)
                        if (data != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            muxer.writeSampleData(tracks.getValue(codec), data, info)
                            wrote = true
                        }
                        codec.releaseOutputBuffer(index, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return true
                    }
                }
            }
        }
    }

    private companion object {
        const val CHANNEL = "ixvelia-record"
        const val VIDEO = MediaFormat.MIMETYPE_VIDEO_AVC
        const val AUDIO = MediaFormat.MIMETYPE_AUDIO_AAC
        const val RATE = 44_100
        const val CHUNK = 1024
    }
}
