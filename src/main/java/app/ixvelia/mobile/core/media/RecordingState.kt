package app.ixvelia.mobile.core.media

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * What the screen recording is doing, kept current by TrainingRecordService and shown by the
 * training controls. Training sounds report their cue here so a recording with sound carries them.
 */
object RecordingState {
    internal val recording = MutableStateFlow(false)
    internal val status = MutableStateFlow("")
    val active: StateFlow<Boolean> = recording.asStateFlow()
    val message: StateFlow<String> = status.asStateFlow()

    /** Set by a running recording that includes sound; null otherwise. */
    @Volatile internal var cues: ((Int) -> Unit)? = null

    /** 0 is a beep, 1 an acknowledgement, 2 an error tone. */
    fun cue(code: Int) {
        cues?.invoke(code)
    }
}
