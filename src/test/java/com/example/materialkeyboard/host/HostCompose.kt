package com.example.materialkeyboard.host

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/** Where on screen the first shown Compose node under [v] whose text or description holds [text] sits (its centre), or null. */
fun composeTextCenter(v: View, text: String): FloatArray? {
    if (!v.isShown) return null
    if (v is AbstractComposeView) {
        val scene = AbstractComposeView::class.java.getDeclaredField("scene").apply { isAccessible = true }.get(v) as? ImageComposeScene ?: return null
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out.add(n); n.children.forEach { walk(it) } }
        scene.semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
        val hit = out.firstOrNull { n ->
            val label = (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")
            label.contains(text) && n.boundsInRoot.width > 0
        } ?: return null
        val loc = IntArray(2)
        v.getLocationOnScreen(loc)
        return floatArrayOf(loc[0] + hit.boundsInRoot.center.x, loc[1] + hit.boundsInRoot.center.y)
    }
    if (v is ViewGroup) for (i in 0 until v.childCount) composeTextCenter(v.getChildAt(i), text)?.let { return it }
    return null
}
