package com.example.materialkeyboard.host

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/** Each shown Compose view under [v] with its semantics nodes in tree order, the topmost layer's (a dialog's) first. */
private fun composeNodes(v: View, out: MutableList<Pair<View, List<SemanticsNode>>> = ArrayList()): List<Pair<View, List<SemanticsNode>>> {
    if (!v.isShown) return out
    if (v is AbstractComposeView) {
        val scene = AbstractComposeView::class.java.getDeclaredField("scene").apply { isAccessible = true }.get(v) as? ImageComposeScene ?: return out
        val nodes = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { nodes.add(n); n.children.forEach { walk(it) } }
        scene.semanticsOwners.reversed().forEach { walk(it.unmergedRootSemanticsNode) }
        out.add(v to nodes)
    } else if (v is ViewGroup) for (i in 0 until v.childCount) composeNodes(v.getChildAt(i), out)
    return out
}

private fun label(n: SemanticsNode) = (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
    n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

/** [r] of Compose view [v] in its window: left, top, right, bottom. */
private fun inWindow(v: View, r: Rect): FloatArray {
    val loc = IntArray(2)
    v.getLocationInWindow(loc)
    return floatArrayOf(loc[0] + r.left, loc[1] + r.top, loc[0] + r.right, loc[1] + r.bottom)
}

/**
 * Where in its window the first shown Compose node under [v] whose text or description holds [text] sits (its centre),
 * one that can be clicked (a button rather than a dialog's title of the same text) first, or null.
 */
fun composeTextCenter(v: View, text: String): FloatArray? {
    for ((cv, nodes) in composeNodes(v)) {
        val hits = nodes.filter { label(it).contains(text) && it.boundsInRoot.width > 0 }
        val hit = hits.firstOrNull { n -> generateSequence(n) { it.parent }.any { it.config.contains(SemanticsActions.OnClick) } }
            ?: hits.firstOrNull() ?: continue
        val b = inWindow(cv, hit.boundsInRoot)
        return floatArrayOf((b[0] + b[2]) / 2, (b[1] + b[3]) / 2)
    }
    return null
}

/** The bounds in its window of the first shown Compose slider after the node whose text holds [title] under [v], or null. */
fun composeSliderBounds(v: View, title: String): FloatArray? {
    for ((cv, nodes) in composeNodes(v)) {
        val at = nodes.indexOfFirst { label(it).contains(title) && it.boundsInRoot.width > 0 }
        if (at < 0) continue
        val s = nodes.drop(at + 1).firstOrNull {
            it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null && it.boundsInRoot.width > 0
        } ?: continue
        return inWindow(cv, s.boundsInRoot)
    }
    return null
}

/** The text of the focused Compose text field under [v], or null. */
fun composeFocusedText(v: View): String? = composeNodes(v).flatMap { it.second }.firstOrNull {
    it.config.getOrNull(SemanticsProperties.Focused) == true && it.config.contains(SemanticsProperties.EditableText)
}?.config?.getOrNull(SemanticsProperties.EditableText)?.text
