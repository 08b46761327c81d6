/*
 * Lists the four visual styles a button can take.
 */
package app.ixvelia.mobile.core.ui

enum class ButtonVariant {
    Primary,
    Secondary,
    Ghost,
    Danger,
}
