package app.ixvelia.mobile.core.model

/**
 * One judged frame: hint is the line shown and spoken to the user, completion the weakest joint's
 * confidence (0 on failure).
 */
data class PoseResult(val quality: PoseQuality, val hint: String, val completion: Float)
