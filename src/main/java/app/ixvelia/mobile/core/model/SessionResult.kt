/*
 * Ways a training session can end.
 */
package app.ixvelia.mobile.core.model

enum class SessionResult { COMPLETED, EMERGENCY_STOP, INTERRUPTED }
