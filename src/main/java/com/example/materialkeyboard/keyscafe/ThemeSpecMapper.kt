/*
 * Translates keyboard themes between three forms: the portable ThemeSpec, the keyboard's Patch,
 * and the live settings read from Prefs. toPatch copies palette, key and font fields straight into
 * Patch's constructor slots, always sets category 5 and packs every other dimension into a
 * string-keyed extras map. fromPatch reads those same extras keys back, using fixed defaults when
 * a key is absent, such as boardRadius 26, textScale 108 and animSpeed 100. Colors travel as
 * unsigned 32-bit Longs in a spec but as signed Ints in extras, so a null font color becomes the
 * pair fontColorOn 0 and fontColor -1, and comes back as null. capture builds a spec from the
 * current board and is the only path that clamps values to SpecLimits.
 */
package com.example.materialkeyboard.keyscafe

import android.content.Context
import com.example.materialkeyboard.Palette
import com.example.materialkeyboard.Patch
import com.example.materialkeyboard.Patches
import com.example.materialkeyboard.Prefs

/**
 * Converts between [ThemeSpec] and the keyboard's [Patch], and snapshots the user's
 * **current** settings into a spec.
 *
 * Dimensions that [Patch] has no dedicated field for travel in its `extras` map.
 */
object ThemeSpecMapper {

    // ---- ThemeSpec -> Patch ---------------------------------------------------

    /** Turn a [ThemeSpec] into a [Patch]; an empty description falls back to `inspiredBy`. */
    fun toPatch(s: ThemeSpec): Patch = Patch(
        s.id,
        s.name,
        5, // category index into Patches.CATEGORY_NAMES
        if (s.description.isEmpty()) s.inspiredBy else s.description,
        s.palette.dark,
        s.palette.surface,
        s.palette.normal,
        s.palette.special,
        s.palette.accent,
        s.palette.onNormal,
        s.palette.onSpecial,
        s.palette.onAccent,
        s.keys.keyStyle,
        s.keys.keyShape,
        s.keys.pressGlow,
        s.keys.keyAlpha,
        s.keys.keyRadius,
        s.keys.keyGap,
        s.text.fontStyle,
        s.keys.blurAmount,
        extras(s),
    )

    // ---- Patch -> ThemeSpec ---------------------------------------------------

    /** Re-wrap a [Patch] as a [ThemeSpec]. */
    fun fromPatch(p: Patch): ThemeSpec = ThemeSpec(
        id = p.id,
        name = p.name,
        description = p.desc,
        tags = listOfNotNull(Patches.CATEGORY_NAMES.getOrNull(p.category)?.lowercase()),
        palette = SpecPalette(
            dark = p.dark, surface = p.surface, normal = p.normal, special = p.special,
            accent = p.accent, onNormal = p.onNormal, onSpecial = p.onSpecial, onAccent = p.onAccent,
        ),
        keys = SpecKeys(
            keyStyle = p.keyStyle, keyShape = p.keyShape, accentShape = p.extras["accentShape"] ?: 0,
            keyRadius = p.radius, boardRadius = p.extras["boardRadius"] ?: 26,
            keyGap = p.gap, keyAlpha = p.keyAlpha, blurAmount = p.blur, pressGlow = p.pressGlow,
            keyBorder = p.extras["keyBorder"] ?: 0, keyDepth = p.extras["keyDepth"] ?: 0,
            expressive = (p.extras["expressive"] ?: 1) != 0,
        ),
        text = SpecText(
            fontStyle = p.fontStyle,
            textScale = p.extras["textScale"] ?: 108,
            // [Patch] keeps the on/off flag separate from the pick; restore the pick only if it was on.
            fontColor = if ((p.extras["fontColorOn"] ?: 0) != 0) (p.extras["fontColor"] ?: 0xFFFFFFFF.toInt()).toLong() and 0xFFFFFFFFL else null,
        ),
        bubble = SpecBubble(
            shape = p.extras["previewShape"] ?: 0,
            size = p.extras["previewSize"] ?: 100,
            color = p.extras["previewColor"] ?: 0,
            hue = p.extras["previewHue"] ?: 260,
            anim = (p.extras["previewAnim"] ?: 1) != 0,
        ),
        animation = SpecAnimation(
            speed = p.extras["animSpeed"] ?: 100,
            bounce = p.extras["animBounce"] ?: 50,
            scene = p.extras["scene"] ?: 0,
        ),
        bar = SpecBar(
            micShape = p.extras["micShape"] ?: 0,
            toolShape = p.extras["toolShape"] ?: 0,
            barStyle = p.extras["barStyle"] ?: 0,
        ),
    )

    /**
     * Flatten the spec dimensions that [Patch] has no field for into a [Patch.extras] map,
     * using the same keys [fromPatch] reads back.
     */
    private fun extras(s: ThemeSpec): Map<String, Int> = linkedMapOf(
        "boardRadius" to s.keys.boardRadius,
        "accentShape" to s.keys.accentShape,
        "textScale" to s.text.textScale,
        "fontColorOn" to if (s.text.fontColor != null) 1 else 0, // presence flag; value is "fontColor"
        "fontColor" to ((s.text.fontColor ?: 0xFFFFFFFFL).toInt()),
        "previewShape" to s.bubble.shape,
        "previewSize" to s.bubble.size,
        "previewColor" to s.bubble.color,
        "previewHue" to s.bubble.hue,
        "previewAnim" to if (s.bubble.anim) 1 else 0,
        "animSpeed" to s.animation.speed,
        "animBounce" to s.animation.bounce,
        "scene" to s.animation.scene,
        "expressive" to if (s.keys.expressive) 1 else 0,
        "micShape" to s.bar.micShape,
        "toolShape" to s.bar.toolShape,
        "keyBorder" to s.keys.keyBorder,
        "keyDepth" to s.keys.keyDepth,
        "barStyle" to s.bar.barStyle,
    )

    // ---- Snapshot the live board into a spec ----------------------------------

    /**
     * Capture the current board as a [ThemeSpec]. Returns null while an **image** theme is active.
     * Values are clamped to [SpecLimits] on the way out.
     */
    fun capture(ctx: Context, prefs: Prefs, id: String, name: String, author: String = "", description: String = "", inspiredBy: String = "", tags: List<String> = emptyList()): ThemeSpec? {
        // An image theme has no palette that a spec can hold, so the method returns null before
        // building a palette. Callers must handle null, and no spec is ever made from a board that
        // uses a background image.
        if (prefs.themeImage) return null
        // The palette holds the resolved colors the board draws with, built from the context and
        // prefs. The eight palette fields below come from it, while the font color is read
        // straight from prefs and kept only when fontColorOn is set.
        val pal = Palette.build(ctx, prefs)
        // Each color is made opaque by opaqueColor, for example 0x80112233 as an Int sign-extends
        // to 0xFFFFFFFF80112233, the mask leaves 0x80112233 and the OR with 0xFF000000 gives
        // 0xFF112233. Each numeric setting is clamped with coerceIn to its SpecLimits range, so a
        // stored value outside the range is cut to the nearest end rather than rejected. micShape
        // and toolShape share the BAR_BUTTON_SHAPE range. The flags pressGlow, expressive and
        // previewAnim are copied as they are.
        return ThemeSpec(
            id = id,
            name = name,
            author = author,
            description = description,
            inspiredBy = inspiredBy,
            tags = tags,
            palette = SpecPalette(
                dark = pal.isDark,
                surface = opaqueColor(pal.surface),
                normal = opaqueColor(pal.keyNormal),
                special = opaqueColor(pal.keySpecial),
                accent = opaqueColor(pal.keyAccent),
                onNormal = opaqueColor(pal.onNormal),
                onSpecial = opaqueColor(pal.onSpecial),
                onAccent = opaqueColor(pal.onAccent),
            ),
            keys = SpecKeys(
                keyStyle = prefs.keyStyle.coerceIn(SpecLimits.KEY_STYLE),
                keyShape = prefs.keyShape.coerceIn(SpecLimits.KEY_SHAPE),
                accentShape = prefs.accentShape.coerceIn(SpecLimits.ACCENT_SHAPE),
                keyRadius = prefs.keyRadius.coerceIn(SpecLimits.KEY_RADIUS),
                boardRadius = prefs.boardRadius.coerceIn(SpecLimits.BOARD_RADIUS),
                keyGap = prefs.keyGap.coerceIn(SpecLimits.KEY_GAP),
                keyAlpha = prefs.keyAlpha.coerceIn(SpecLimits.KEY_ALPHA),
                blurAmount = prefs.blurAmount.coerceIn(SpecLimits.BLUR),
                pressGlow = prefs.pressGlow,
                keyBorder = prefs.keyBorder.coerceIn(SpecLimits.KEY_BORDER),
                keyDepth = prefs.keyDepth.coerceIn(SpecLimits.KEY_DEPTH),
                expressive = prefs.expressive,
            ),
            text = SpecText(
                fontStyle = prefs.fontStyle.coerceIn(SpecLimits.FONT_STYLE),
                textScale = prefs.textScale.coerceIn(SpecLimits.TEXT_SCALE),
                fontColor = if (prefs.fontColorOn) opaqueColor(prefs.fontColor) else null,
            ),
            bubble = SpecBubble(
                shape = prefs.previewShape.coerceIn(SpecLimits.BUBBLE_SHAPE),
                size = prefs.previewSize.coerceIn(SpecLimits.BUBBLE_SIZE),
                color = prefs.previewColor.coerceIn(SpecLimits.BUBBLE_COLOR),
                hue = prefs.previewHue.coerceIn(SpecLimits.BUBBLE_HUE),
                anim = prefs.previewAnim,
            ),
            animation = SpecAnimation(
                speed = prefs.animSpeed.coerceIn(SpecLimits.ANIM_SPEED),
                bounce = prefs.animBounce.coerceIn(SpecLimits.ANIM_BOUNCE),
                scene = prefs.scene.coerceIn(SpecLimits.SCENE),
            ),
            bar = SpecBar(
                micShape = prefs.micShape.coerceIn(SpecLimits.BAR_BUTTON_SHAPE),
                toolShape = prefs.toolShape.coerceIn(SpecLimits.BAR_BUTTON_SHAPE),
                barStyle = prefs.barStyle.coerceIn(SpecLimits.BAR_STYLE),
            ),
        )
    }

    /** Force a captured ARGB color opaque, as an unsigned 32-bit value in a [Long]. */
    private fun opaqueColor(v: Int): Long = (v.toLong() and 0xFFFFFFFFL) or 0xFF000000L
}
