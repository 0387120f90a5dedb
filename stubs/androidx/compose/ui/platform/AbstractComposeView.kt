/*
 * Stand-in for Compose's Android-only AbstractComposeView (Compose here is the desktop build,
 * which has no Android view host). A ViewGroup whose subclass supplies the @Composable Content():
 * the composition runs in a desktop ImageComposeScene sized to the view, each frame is rendered
 * into an android.graphics.Bitmap drawn in onDraw, a new frame is posted on the main Looper
 * (~16 ms) while the scene has invalidations, and touches reaching onTouchEvent go on to the scene
 * as pointer events. LocalContext is provided from the view. Views shown with AndroidView become
 * children of this view: they are attached and receive touches at their place, while their
 * pixels are drawn by the composition. While a Compose text field has focus the view is a text
 * editor: the input method's commits/deletes and hardware keys become key events for the scene
 * (typed characters as AWT KEY_TYPED events, which is how desktop text fields take text). Like the
 * real one, the composition is disposed when the view leaves its window.
 */
@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class, androidx.compose.ui.InternalComposeUiApi::class)

package androidx.compose.ui.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.text.InputType
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

abstract class AbstractComposeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ViewGroup(context, attrs, defStyleAttr) {

    @Composable
    abstract fun Content()

    private var scene: ImageComposeScene? = null
    private val sceneField = ImageComposeScene::class.java.getDeclaredField("scene").apply { isAccessible = true }
    private var sceneW = 0
    private var sceneH = 0
    private var frame: Bitmap? = null
    private var skFrame: org.jetbrains.skia.Bitmap? = null
    private var applyObserver: ObserverHandle? = null
    private val main = Handler(Looper.getMainLooper())
    private var framePosted = false
    private val frameTask = Runnable { framePosted = false; if (renderFrame()) invalidate() }
    private val interop = LinkedHashMap<View, () -> Unit>()
    private var interopPosted = false
    private val interopTask = Runnable {
        interopPosted = false
        interop.values.toList().forEach { it() }
        Snapshot.sendApplyNotifications()
        scheduleFrame()
    }

    init {
        setWillNotDraw(false)
    }

    /** The scene, made (or remade larger) so its surface holds at least [w] x [h] pixels. */
    private fun ensureScene(w: Int, h: Int): ImageComposeScene {
        scene?.let { if (w <= sceneW && h <= sceneH) return it }
        scene?.close()
        sceneW = maxOf(w, sceneW, 1)
        sceneH = maxOf(h, sceneH, 1)
        val dm = resources.displayMetrics
        val dir = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) LayoutDirection.Rtl else LayoutDirection.Ltr
        val s = ImageComposeScene(sceneW, sceneH, Density(dm.density, resources.configuration.fontScale), dir, Dispatchers.Main) {
            CompositionLocalProvider(LocalContext provides context, LocalComposeViewHost provides this) { Content() }
        }
        scene = s
        if (applyObserver == null) applyObserver = Snapshot.registerApplyObserver { _, _ -> scheduleFrame() }
        scheduleFrame()
        return s
    }

    private fun disposeScene() {
        main.removeCallbacks(frameTask)
        framePosted = false
        applyObserver?.dispose()
        applyObserver = null
        scene?.close()
        scene = null
        sceneW = 0
        sceneH = 0
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wMode = MeasureSpec.getMode(widthMeasureSpec)
        val hMode = MeasureSpec.getMode(heightMeasureSpec)
        val wSize = MeasureSpec.getSize(widthMeasureSpec)
        val hSize = MeasureSpec.getSize(heightMeasureSpec)
        if (interop.keys.any { it.isLayoutRequested }) postInteropInvalidated()
        if (wMode == MeasureSpec.EXACTLY && hMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(wSize, hSize)
            return
        }
        // Content measured against the spec; an unspecified side is bounded by the screen.
        val dm = resources.displayMetrics
        val maxW = if (wMode == MeasureSpec.UNSPECIFIED) dm.widthPixels else wSize
        val maxH = if (hMode == MeasureSpec.UNSPECIFIED) dm.heightPixels else hSize
        val s = ensureScene(maxW, maxH)
        // ImageComposeScene only measures unbounded, so the bounded measure goes to its inner scene.
        val inner = sceneField.get(s) as ComposeScene
        val size = inner.measureContent(Constraints(
            minWidth = if (wMode == MeasureSpec.EXACTLY) wSize else 0, maxWidth = maxW,
            minHeight = if (hMode == MeasureSpec.EXACTLY) hSize else 0, maxHeight = maxH,
        ))
        setMeasuredDimension(
            if (wMode == MeasureSpec.EXACTLY) wSize else size.width.coerceAtMost(maxW),
            if (hMode == MeasureSpec.EXACTLY) hSize else size.height.coerceAtMost(maxH),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (width > 0 && height > 0) {
            val s = ensureScene(width, height)
            val fixed = Constraints.fixed(width, height)
            if (s.constraints != fixed) {
                s.constraints = fixed
                scheduleFrame()
            }
        }
        for (v in interop.keys) v.layout(v.left, v.top, v.left + v.measuredWidth, v.top + v.measuredHeight)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        disposeScene()
    }

    private fun scheduleFrame() {
        if (framePosted || scene == null) return
        framePosted = true
        main.postDelayed(frameTask, 16)
    }

    /**
     * Renders the scene's current frame into [frame]; false when it had nothing to draw. More frames follow while it
     * is invalid. Only a posted frame that drew something redraws the view: a render from onDraw (or before a key)
     * asks for no further Android frame, each of which advances Robolectric's clock.
     */
    private fun renderFrame(): Boolean {
        val s = scene ?: return false
        val w = width
        val h = height
        if (w <= 0 || h <= 0) return false
        if (frame != null && frame!!.width == w && frame!!.height == h && !s.hasInvalidations()) return false
        val image = s.render(SystemClock.uptimeMillis() * 1_000_000L)
        var bmp = frame
        var sk = skFrame
        if (bmp == null || bmp.width != w || bmp.height != h || sk == null) {
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            sk = org.jetbrains.skia.Bitmap()
            // B,G,R,A bytes read little-endian are the unpremultiplied ARGB ints setPixels takes.
            sk.allocPixels(ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
            frame = bmp
            skFrame = sk
        }
        image.readPixels(sk, 0, 0)
        image.close()
        val bytes = sk.readPixels() ?: return false
        val px = IntArray(w * h)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(px)
        bmp.setPixels(px, 0, w, 0, 0, w, h)
        if (s.hasInvalidations()) scheduleFrame()
        updateEditing(s)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val s = scene ?: if (width > 0 && height > 0) ensureScene(width, height) else null
        if (s != null && (frame == null || s.hasInvalidations())) renderFrame()
        frame?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }

    // The AndroidView children are drawn by the composition, inside frame, not here.
    override fun dispatchDraw(canvas: Canvas) {}

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val s = scene ?: return false
        val type = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> PointerEventType.Press
            MotionEvent.ACTION_MOVE -> PointerEventType.Move
            MotionEvent.ACTION_UP -> PointerEventType.Release
            // A cancelled gesture is released far outside, so no click lands.
            MotionEvent.ACTION_CANCEL -> {
                s.sendPointerEvent(PointerEventType.Release, Offset(-100000f, -100000f),
                    timeMillis = event.eventTime, type = PointerType.Touch)
                scheduleFrame()
                return true
            }
            else -> return true
        }
        s.sendPointerEvent(type, Offset(event.x, event.y), timeMillis = event.eventTime, type = PointerType.Touch)
        scheduleFrame()
        return true
    }

    // ── Text input ──────────────────────────────────────────────────────────────────────────

    private var editing = false
    private val awtSource by lazy { java.awt.Canvas() }

    /** Follows whether a Compose text field has focus, and asks the input method to start or stop. */
    private fun updateEditing(s: ImageComposeScene) {
        val now = s.semanticsOwners.any { owner ->
            owner.getAllSemanticsNodes(true).any {
                it.config.getOrNull(SemanticsProperties.Focused) == true &&
                    it.config.contains(SemanticsProperties.EditableText)
            }
        }
        if (now == editing) return
        editing = now
        val imm = context.getSystemService(InputMethodManager::class.java) ?: return
        if (now) {
            if (!isFocused) { isFocusableInTouchMode = true; requestFocus() }
            imm.restartInput(this)
            imm.showSoftInput(this, 0)
        } else {
            imm.restartInput(this)
        }
    }

    override fun onCheckIsTextEditor(): Boolean = editing

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        if (!editing) return null
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
        return object : BaseInputConnection(this, false) {
            private var composing = ""

            private fun replaceComposing(text: CharSequence) {
                repeat(composing.length) { sendKey(Key.Backspace) }
                typeText(text)
            }

            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                replaceComposing(text)
                composing = ""
                return true
            }

            override fun setComposingText(text: CharSequence, newCursorPosition: Int): Boolean {
                replaceComposing(text)
                composing = text.toString()
                return true
            }

            override fun finishComposingText(): Boolean {
                composing = ""
                return true
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                repeat(beforeLength) { sendKey(Key.Backspace) }
                repeat(afterLength) { sendKey(Key.Delete) }
                return true
            }

            override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean =
                deleteSurroundingText(beforeLength, afterLength)

            override fun sendKeyEvent(event: android.view.KeyEvent): Boolean = dispatchKeyEvent(event)
        }
    }

    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent): Boolean {
        val key = when (keyCode) {
            android.view.KeyEvent.KEYCODE_DEL -> Key.Backspace
            android.view.KeyEvent.KEYCODE_FORWARD_DEL -> Key.Delete
            android.view.KeyEvent.KEYCODE_ENTER -> Key.Enter
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> Key.DirectionLeft
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> Key.DirectionRight
            android.view.KeyEvent.KEYCODE_TAB -> Key.Tab
            else -> null
        }
        if (key != null) return sendKey(key) || super.onKeyDown(keyCode, event)
        val ch = event.unicodeChar
        if (ch != 0 && scene != null) {
            typeText(String(Character.toChars(ch)))
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun sendKey(key: Key): Boolean {
        val s = scene ?: return false
        // Each key acts on the field's state as the last frame left it, so pending changes go first.
        renderFrame()
        val down = s.sendKeyEvent(KeyEvent(key, KeyEventType.KeyDown))
        s.sendKeyEvent(KeyEvent(key, KeyEventType.KeyUp))
        scheduleFrame()
        return down
    }

    private fun typeText(text: CharSequence) {
        val s = scene ?: return
        renderFrame()
        for (c in text) {
            val typed = java.awt.event.KeyEvent(awtSource, java.awt.event.KeyEvent.KEY_TYPED, 0, 0,
                java.awt.event.KeyEvent.VK_UNDEFINED, c)
            s.sendKeyEvent(KeyEvent(Key.Unknown, KeyEventType.Unknown, c.code, nativeEvent = typed))
        }
        scheduleFrame()
    }

    // ── AndroidView support ──────────────────────────────────────────────────────────────────

    internal fun addInterop(view: View, invalidated: () -> Unit) {
        (view.parent as? ViewGroup)?.takeIf { it !== this }?.removeView(view)
        if (view.parent == null) addView(view)
        interop[view] = invalidated
    }

    internal fun removeInterop(view: View) {
        if (interop.remove(view) != null && view.parent === this) removeView(view)
    }

    internal fun placeInterop(view: View, x: Int, y: Int, w: Int, h: Int) {
        if (view.left != x || view.top != y || view.width != w || view.height != h) view.layout(x, y, x + w, y + h)
    }

    private fun postInteropInvalidated() {
        if (interopPosted || interop.isEmpty()) return
        interopPosted = true
        main.post(interopTask)
    }

    override fun onDescendantInvalidated(child: View, target: View) {
        super.onDescendantInvalidated(child, target)
        postInteropInvalidated()
    }

    @Deprecated("Deprecated in Java")
    override fun invalidateChildInParent(location: IntArray?, dirty: Rect?): ViewParent? {
        postInteropInvalidated()
        return super.invalidateChildInParent(location, dirty)
    }
}
