/*
 * Defines the shapes MkMorphs pairs, each built on first access and then reused.
 */
package com.example.materialkeyboard.compose

import androidx.graphics.shapes.CornerRounding
import androidx.graphics.shapes.RoundedPolygon
import androidx.graphics.shapes.circle
import androidx.graphics.shapes.rectangle
import androidx.graphics.shapes.star

/** M3 Expressive shape polygons (androidx.graphics:graphics-shapes), built once for morphing. */
object MkPolygons {
    /**
     * Ten vertices at radius 1; the 2-by-2 rectangle below spans the same box.
     */
    val circle by lazy { RoundedPolygon.circle(10) }
    val squircle by lazy { RoundedPolygon.rectangle(2f, 2f, CornerRounding(0.34f)) }
    /**
     * Point count, outer radius 1, inner radius; the cookie's 0.86 makes shallow notches, the
     * diamond's 0.62 deeper ones.
     */
    val cookie by lazy { RoundedPolygon.star(9, 1f, 0.86f, CornerRounding(0.5f), CornerRounding(0.5f)) }
    val flower by lazy { RoundedPolygon.star(6, 1f, 0.72f, CornerRounding(0.6f), CornerRounding(0.6f)) }
    val diamond by lazy { RoundedPolygon.star(4, 1f, 0.62f, CornerRounding(0.3f), CornerRounding(0.3f)) }
}
