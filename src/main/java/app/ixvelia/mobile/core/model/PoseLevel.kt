package app.ixvelia.mobile.core.model

/**
 * How strictly PoseRules judges the stance, from the loosest to the strictest; title is the label
 * of the segmented control and the plan card.
 */
enum class PoseLevel(val title: String) { EASY("宽松"), STANDARD("标准"), STRICT("严格") }
