/*
 * The sealed interface allows an exhaustive `when` without an else branch. Every state is a
 * singleton object except Countdown, which carries a number.
 */
package app.ixvelia.mobile.core.model

// States of a training session
sealed interface TrainingState {
    data object Idle : TrainingState
    data object Preparing : TrainingState
    /**
     * Data class equality means two Countdown values with the same number are equal states.
     */
    data class Countdown(val number: Int) : TrainingState
    data object WaitingForVoice : TrainingState
    data object TrainingValid : TrainingState
    data object TrainingWarning : TrainingState
    data object TrainingInvalid : TrainingState
    data object TrackingLost : TrainingState
    data object Interrupted : TrainingState
    data object Alarming : TrainingState
    data object EmergencyEnd : TrainingState
    data object Paused : TrainingState
    data object Completed : TrainingState
}
