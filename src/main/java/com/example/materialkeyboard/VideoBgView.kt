package com.example.materialkeyboard

import android.content.Context
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Build
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout

/**
 * The keyboard's video background: loops VideoBg's clip behind the keys while the keyboard is on
 * screen. VideoBgHelper reaches it through registerLivePlayer (setBlur, fit) when its video
 * settings change.
 */
class VideoBgView(ctx: Context) : FrameLayout(ctx), TextureView.SurfaceTextureListener {
    private val tex = TextureView(ctx)
    private var mp: MediaPlayer? = null
    private var surface: Surface? = null
    private var vw = 0
    private var vh = 0

    init {
        tex.surfaceTextureListener = this
        addView(tex, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setBlur(VideoBgHelper.getBgBlur(ctx))
    }

    /** Blur 0..25 (Android 12+). */
    fun setBlur(v: Int) {
        if (Build.VERSION.SDK_INT < 31) return
        val r = v.coerceIn(0, 25) * resources.displayMetrics.density
        tex.setRenderEffect(if (r > 0f) RenderEffect.createBlurEffect(r, r, Shader.TileMode.CLAMP) else null)
    }

    /** As tall as the keys it sits behind: under the wrap-content box it asks for no height of its own. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        else setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0)
    }

    /** Crops the frame to cover the view, with the user's position and zoom. */
    private fun fit() {
        VideoBgHelper.applyVideoTransform(context, tex, vw, vh, VideoBgHelper.getPosY(context) / 100f)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        start()
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        post { fit() }
    }

    private fun start() {
        val f = VideoBg.file(context)
        if (mp != null || !f.exists()) return
        val p = MediaPlayer()
        mp = p
        try {
            p.setDataSource(f.absolutePath)
            p.isLooping = true
            surface?.let { p.setSurface(it) }
            p.setOnVideoSizeChangedListener { _, w, h -> vw = w; vh = h; fit() }
            p.setOnPreparedListener {
                VideoBgHelper.registerLivePlayer(this, it)
                VideoBgHelper.applyMediaSettings(it, context)
                it.start()
            }
            p.prepareAsync()
        } catch (_: Exception) {
            stop()
        }
    }

    private fun stop() {
        mp?.let { runCatching { it.stop() }; it.release() }
        mp = null
    }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(st)
        mp?.setSurface(surface)
        fit()
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) { fit() }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        mp?.setSurface(null)
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
