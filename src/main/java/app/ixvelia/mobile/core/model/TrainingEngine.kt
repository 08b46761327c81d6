/*
 * Tracks a timed hold driven by repeated tick calls. Valid time accrues toward the target plus any
 * penalty. Invalid ticks pause the hold. Three seconds of continuous invalid time adds one minute
 * when penalties are enabled. The pause and penalty flags clear only after one second of unbroken
 * valid time.
 */
package app.ixvelia.mobile.core.model

class TrainingEngine(
    val targetMillis: Long,
    val penaltyEnabled: Boolean,
) {
    var elapsedMillis = 0L
    var effectiveMillis = 0L
    var penaltyMillis = 0L
    private var invalidMillis = 0L
    private var goodMillis = 0L
    var pauseCount = 0
    var paused = false
    var penalized = false

    fun tick(delta: Long, valid: Boolean) {
        // Each tick adds at most 500 ms to the hold counters, so a 2000 ms stall adds only 500,
        // while elapsed time takes the full delta.
        val clamped = delta.coerceIn(0, 500)
        elapsedMillis += delta.coerceAtLeast(0)
        if (valid) {
            effectiveMillis = (effectiveMillis + clamped).coerceAtMost(targetMillis + penaltyMillis)
            goodMillis += clamped
            invalidMillis = 0
            if (goodMillis >= STABLE_MILLIS) {
                paused = false
                penalized = false
            }
        } else {
            goodMillis = 0
            invalidMillis += clamped
            if (!paused) {
                paused = true
                pauseCount++
            }
            // Six 500 ms invalid ticks reach 3000 and raise the goal by 60000 ms. Another penalty
            // needs a stable valid stretch first.
            if (invalidMillis >= 3_000 && !penalized) {
                if (penaltyEnabled) penaltyMillis += 60_000
                penalized = true
            }
        }
    }

    val completed: Boolean
        get() = effectiveMillis >= targetMillis + penaltyMillis

    private companion object {
        const val STABLE_MILLIS = 1_000L
    }
}
