/*
 * Places the Kt10 training content inside a IxveliaPage container.
 */
package app.ixvelia.mobile.core.ui

import androidx.compose.runtime.Composable

@Composable
fun ComposableSingletonsIxveliaPreviewsKt2() = IxveliaPage { ComposableSingletonsIxveliaPreviewsKt10() }
