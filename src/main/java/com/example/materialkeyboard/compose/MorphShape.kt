/*
 * Turns a graphics-shapes Morph into a Compose Shape, so an element can be clipped or backgrounded
 * by the outline at one fixed point between the morph's two shapes. createOutline asks the morph
 * for its cubic segments at the clamped progress, maps each point from the -1..1 range into the
 * layout size, and joins them into one closed path. Progress is immutable, so a different point
 * needs a new MorphShape.
 */
package com.example.materialkeyboard.compose

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.graphics.shapes.Morph

/**
 * Morph-shape — interpolates between the start and end shapes of a [Morph].
 * progress 0..1 (значения вне диапазона обрезаются).
 */
class MorphShape(
    private val morph: Morph,
    private val progress: Float
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val path = Path()
        val width = size.width
        val height = size.height
        // For example, 1.3 becomes 1 and -0.2 becomes 0.
        val progressPercentage = progress.coerceIn(0f, 1f)
        // Координаты кубиков лежат в -1..1, переводим их в 0..size.
        val half = 0.5f
        var first = true
        morph.forEachCubic(progressPercentage) { tempCubic ->
            if (first) {
                // Only the first cubic's start anchor opens the path; later cubics continue from
                // the previous end point. For example, anchor0X = -1 maps to 0, 0 maps to width/2,
                // and 1 maps to width.
                path.moveTo(
                    (tempCubic.anchor0X + 1f) * half * width,
                    (tempCubic.anchor0Y + 1f) * half * height
                )
                first = false
            }
            path.cubicTo(
                (tempCubic.control0X + 1f) * half * width, (tempCubic.control0Y + 1f) * half * height,
                (tempCubic.control1X + 1f) * half * width, (tempCubic.control1Y + 1f) * half * height,
                (tempCubic.anchor1X + 1f) * half * width, (tempCubic.anchor1Y + 1f) * half * height
            )
        }
        // If the morph yields no cubics, the outline is an empty path.
        path.close()
        return Outline.Generic(path)
    }
}
