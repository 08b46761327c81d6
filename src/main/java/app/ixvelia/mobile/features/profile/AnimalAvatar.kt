/*
 * Draws a cartoon animal face for an avatar key on a square canvas with rounded corners, and
 * animalAvatars pairs each supported key with its display label. The drawing is layered: ears
 * first, then the head, muzzle, panda eye patches, eyes, nose, mouth and the cat or tiger extras.
 * Each later shape paints over the earlier ones, so the order of the draw calls decides what stays
 * visible.
 */
package app.ixvelia.mobile.features.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

val animalAvatars = listOf(
    "cat" to "小猫",
    "dog" to "小狗",
    "fox" to "狐狸",
    "panda" to "熊猫",
    "rabbit" to "兔子",
    "bear" to "小熊",
    "penguin" to "企鹅",
    "tiger" to "老虎",
)

@Composable
fun AnimalAvatar(kind: String, modifier: Modifier = Modifier) {
    // Dog and bear share one colour, as do fox and tiger. Any other key, including panda, rabbit,
    // penguin or an unknown value, gets the pale default.
    val fur = when (kind) {
        "cat" -> Color(0xFFF1B66D)
        "dog" -> Color(0xFFB98D69)
        "fox" -> Color(0xFFEC9453)
        "bear" -> Color(0xFFB98D69)
        "tiger" -> Color(0xFFEC9453)
        else -> Color(0xFFE7ECF1)
    }
    val dark = Color(0xFF202832)
    Canvas(
        modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFF313A47)),
    ) {
        // Both axes scale by the width alone. This only holds because aspectRatio(1f) keeps the
        // height equal to the width.
        val s = size.width
        // Point given as fractions of the canvas width.
        fun p(x: Float, y: Float) = Offset(s * x, s * y)
        // Rabbits get tall ears with pink inner ovals, while penguins get no ears at all.
        if (kind == "rabbit") {
            drawOval(fur, topLeft = p(0.24f, 0.05f), size = Size(s * 0.19f, s * 0.50f))
            drawOval(fur, topLeft = p(0.57f, 0.05f), size = Size(s * 0.19f, s * 0.50f))
            drawOval(Color(0xFFE8A0A0), topLeft = p(0.30f, 0.13f), size = Size(s * 0.07f, s * 0.30f))
            drawOval(Color(0xFFE8A0A0), topLeft = p(0.63f, 0.13f), size = Size(s * 0.07f, s * 0.30f))
        } else if (kind != "penguin") {
            if (kind in listOf("cat", "fox", "tiger")) {
                // Each pointed ear is a triangle. For x = 0.20 its corners are (0.20, 0.49),
                // (0.18, 0.16) and (0.44, 0.40), all as fractions of the width.
                listOf(0.20f, 0.67f).forEach { x ->
                    val path = Path().apply {
                        moveTo(s * x, s * 0.49f)
                        lineTo(s * (x - 0.02f), s * 0.16f)
                        lineTo(s * (x + 0.24f), s * 0.40f)
                        close()
                    }
                    drawPath(path, fur)
                }
            } else {
                drawCircle(fur, radius = s * 0.15f, center = p(0.25f, 0.32f))
                drawCircle(fur, radius = s * 0.15f, center = p(0.75f, 0.32f))
            }
        }
        // The head is drawn after the ears, so it covers their lower parts.
        drawOval(if (kind == "penguin") dark else fur, topLeft = p(0.16f, 0.30f), size = Size(s * 0.68f, s * 0.57f))
        if (kind in listOf("dog", "fox", "penguin", "bear")) drawOval(Color(0xFFF1E7D9), topLeft = p(0.28f, 0.51f), size = Size(s * 0.44f, s * 0.30f))
        if (kind == "panda") {
            drawOval(dark, topLeft = p(0.25f, 0.45f), size = Size(s * 0.20f, s * 0.22f))
            drawOval(dark, topLeft = p(0.55f, 0.45f), size = Size(s * 0.20f, s * 0.22f))
        }
        // Panda eyes are white so they still show over the dark patches drawn just above.
        listOf(0.35f, 0.65f).forEach { x -> drawCircle(if (kind == "panda") Color.White else dark, s * 0.034f, p(x, 0.55f)) }
        drawOval(if (kind == "penguin") Color(0xFFF36A21) else dark, topLeft = p(0.45f, 0.64f), size = Size(s * 0.10f, s * 0.065f))
        // Starting at 15° and sweeping 150° clockwise draws a downward curve that forms a smile
        // under the nose.
        drawArc(dark, 15f, 150f, false, topLeft = p(0.40f, 0.67f), size = Size(s * 0.20f, s * 0.10f), style = Stroke(s * 0.022f))
        // Cats get two whiskers per side, at heights 0.62 and 0.70, each slanting slightly upward
        // toward the face.
        if (kind == "cat") listOf(0.62f, 0.70f).forEach { y ->
            drawLine(dark, p(0.17f, y), p(0.29f, y - 0.02f), s * 0.014f)
            drawLine(dark, p(0.71f, y - 0.02f), p(0.83f, y), s * 0.014f)
        }
        // Tigers get one thick cheek stripe per side. The stripe from x = 0.32 runs outward to
        // 0.20, and the one from 0.68 runs to 0.80.
        if (kind == "tiger") listOf(0.32f, 0.68f).forEach { x -> drawLine(dark, p(x, 0.70f), p(if (x < 0.5f) 0.20f else 0.80f, 0.66f), s * 0.030f) }
    }
}
