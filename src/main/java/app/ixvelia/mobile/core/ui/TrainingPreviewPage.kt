/*
 * Places the training preview content inside an IxveliaPage container.
 */
package app.ixvelia.mobile.core.ui

import androidx.compose.runtime.Composable

@Composable
fun TrainingPreviewPage() = IxveliaPage { TrainingPreviewContent() }
