/*
 * Holds Morph objects between pairs of MkPolygons shapes, each built on first access and then
 * reused.
 */
package com.example.materialkeyboard.compose

import androidx.graphics.shapes.Morph

/** Shape morphs between [MkPolygons] shapes. */
object MkMorphs {
    /**
     * Progress 0 gives the first shape and 1 the second.
     */
    val circleToSquircle by lazy { Morph(MkPolygons.circle, MkPolygons.squircle) }
    val circleToCookie by lazy { Morph(MkPolygons.circle, MkPolygons.cookie) }
    val squircleToCookie by lazy { Morph(MkPolygons.squircle, MkPolygons.cookie) }
    val cookieToFlower by lazy { Morph(MkPolygons.cookie, MkPolygons.flower) }
    val flowerToDiamond by lazy { Morph(MkPolygons.flower, MkPolygons.diamond) }
}
