package app.ixvelia.mobile.core.ui

import androidx.compose.ui.graphics.ImageBitmap

/** The wordmark split into a body bitmap and an accent bitmap, with its aspect ratio. */
internal data class WordMask(
    val body: ImageBitmap,
    val accent: ImageBitmap,
    val ratio: Float,
)
