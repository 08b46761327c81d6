package app.ixvelia.mobile.core.model

/**
 * The exercise a plan trains; title is the name the plan card and reminders show.
 */
enum class ExerciseType(val title: String) { HORSE_STANCE("马步") }
