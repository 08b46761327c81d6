package app.ixvelia.mobile.core.model

/**
 * A body landmark in upright frame pixels, with the detector's confidence that it is in frame.
 */
data class Joint(val x: Float, val y: Float, val confidence: Float)
