package app.ixvelia.mobile.core.model

/**
 * GOOD counts as valid training time; LOST means the body is not fully seen, not a wrong pose.
 */
enum class PoseQuality { GOOD, WARNING, INVALID, LOST }
