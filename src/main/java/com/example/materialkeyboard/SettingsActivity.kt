/*
 * Shows the settings either as the Compose view or as a stack of view-based pages swapped inside
 * one FrameLayout. onCreate uses the Compose view only when there is no zboard_route extra and the
 * classic layout is off. Otherwise it resolves palette tokens, opens "home" and then the requested
 * route. open pushes a route string and shows what build returns for it, and Back pops the stack
 * and rebuilds the page below from its route, so a page keeps no view state between visits. Pages
 * get the shared back Runnable and the router, which lead back into onBackPressed and open.
 */
package com.example.materialkeyboard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import com.example.materialkeyboard.compose.composeSettingsBack
import com.example.materialkeyboard.compose.composeSettingsResult
import com.example.materialkeyboard.compose.composeSettingsView

/**
 * The app's launcher: the settings home and its pages, with Back going through the pages opened.
 * The view pages come from ExpressiveMergedPages, ExpressiveThemeEditor and ExpressiveSubScreens;
 * AppUiStyleManager's classic_settings_layout switches to the Compose settings instead.
 * `prefs`, `pickImage` and `preview` are found by ZBoardPrefsBridge through reflection.
 */
class SettingsActivity : Activity() {

    /**
     * Both are set in onCreate before the layout choice, so they exist on either UI path; prefs is
     * used after a picked image is imported.
     */
    lateinit var prefs: Prefs
    lateinit var preview: SoundBank
    /** Gallery picker: launch(mime type) opens the system picker, the result becomes the keyboard background. */
    val pickImage = ImagePicker()

    /**
     * Set only on the view-page path; build, page and buildHome read it, so they must not run when
     * composeView is set.
     */
    private lateinit var tokens: ExpressiveStyleTokens.PaletteTokens
    /** The Compose settings, when they are the UI shown. */
    private var composeView: View? = null
    private lateinit var host: FrameLayout
    /**
     * Routes of the pages opened, the last one shown; on the view path the first entry is "home",
     * and Back never pops it.
     */
    private val stack = ArrayList<String>()
    /**
     * Passed to every page, so an in-page back button follows the same path as the system Back.
     */
    private val back = Runnable { onBackPressed() }
    /**
     * Sub-screens report routes such as "sub:languages", which opens "languages"; a route without
     * the prefix is opened unchanged.
     */
    private val router = ExpressiveSubScreens.RouteCallback { route -> open(route.removePrefix("sub:")) }

    inner class ImagePicker {
        fun launch(input: Any?) {
            val pick = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(input as String)
            startActivityForResult(pick, REQ_PICK_IMAGE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs.get(this)
        preview = SoundBank(this)
        val route = intent.getStringExtra("zboard_route")
        // Only the view pages know routes, so a route opens them whatever the layout setting.
        if (route == null && !AppUiStyleManager.isClassicLayout(this)) {
            // Returning here leaves host, tokens and stack unset; onBackPressed and
            // onActivityResult check composeView first for that reason.
            composeView = composeSettingsView(this).also { setContentView(it) }
            return
        }
        tokens = ExpressiveStyleTokens.resolveTokens(this)
        host = FrameLayout(this)
        host.setBackgroundColor(tokens.bgCanvas)
        window.statusBarColor = tokens.bgCanvas
        window.navigationBarColor = tokens.bgCanvas
        setContentView(host)
        // "home" goes first, so Back from a page opened by route lands on home instead of closing
        // the activity.
        open("home")
        // A route that builds nothing leaves home showing.
        if (route != null) open(route)
    }

    /** Pushes a page; an unknown route leaves the current page in place. */
    fun open(route: String) {
        // The page is built before the push, so a route that yields null never enters stack.
        val page = build(route) ?: return
        stack.add(route)
        show(page)
    }

    override fun onBackPressed() {
        val cv = composeView
        if (cv != null) {
            // The Compose view gets Back first; the activity finishes only when it returns false.
            if (!composeSettingsBack(cv)) super.onBackPressed()
        } else if (stack.size > 1) {
            stack.removeAt(stack.size - 1)
            // The page below is rebuilt from its route string, not restored from an earlier view.
            build(stack.last())?.let { show(it) }
        } else {
            super.onBackPressed()
        }
    }

    private fun show(v: View) {
        host.removeAllViews()
        // -1 is MATCH_PARENT, so the page fills the host in both directions.
        host.addView(v, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Routes not listed fall through to ExpressiveMergedPages.buildScreen; a null from it makes
     * open ignore the route.
     */
    private fun build(route: String): View? = when (route) {
        "home" -> buildHome()
        "theme_editor" -> ExpressiveThemeEditor.build(this, tokens, back, Runnable { open("background") })
        "ai_assistant" -> ExpressiveSubScreens.buildAiAssistantScreen(this, tokens, back)
        "user_dictionary" -> ExpressiveSubScreens.buildUserDictionaryScreen(this, tokens, back)
        "shortcut_manager" -> page("Shortcuts, stats & backup") { ShortcutViewBuilder.build(this, it) }
        "typing_tools" -> page("Typing & privacy tools") {
            it.addView(AntiPeepScrambler.createSettingView(this))
            it.addView(AutoWrapHelper.createSettingView(this))
            it.addView(IncognitoQuietHelper.createSettingView(this))
            it.addView(DynamicBarHelper.createSettingView(this))
            it.addView(TypingMetricsTracker.buildStatsCard(this))
        }
        else -> ExpressiveMergedPages.buildScreen(this, tokens, route, back, router)
    }

    /** A page frame from ExpressiveSubScreens whose column is filled by [fill]. */
    private fun page(title: String, fill: (LinearLayout) -> Unit): View {
        // wrapScroll hands back its inner column through this one-slot array, and fill adds rows
        // to that column.
        val out = arrayOfNulls<LinearLayout>(1)
        val root = ExpressiveSubScreens.wrapScroll(this, tokens, title, back, out, false)
        fill(out[0]!!)
        return root
    }

    private fun buildHome(): View {
        val out = arrayOfNulls<LinearLayout>(1)
        val root = ExpressiveSubScreens.wrapScroll(this, tokens, "ZBoard", back, out, false)
        val col = out[0]!!
        // Badge colors cycle by row index within each group: with three colors the fourth row
        // takes color 0 again.
        val b = tokens.badgeColors
        // Each row array is route, icon name, title, subtitle; the first and last flags shape the
        // ends of the segmented group, and a tap opens the route in r[0].
        fun group(label: String, vararg rows: Array<String>) {
            col.addView(ExpressiveSubScreens.sectionLabel(this, tokens, label))
            rows.forEachIndexed { i, r ->
                col.addView(ExpressiveWidgets.buildSegmentedRow(this, tokens, r[1], b[i % b.size], r[2], r[3],
                    i == 0, i == rows.size - 1, "chevron") { open(r[0]) })
            }
        }
        group("Tampilan",
            arrayOf("theme_editor", "palette", "Theme editor", "Edit tema Liquid Glass dengan pratinjau langsung"),
            arrayOf("background", "image", "Keyboard background", "Foto, video & TikTok sebagai latar keyboard"),
            arrayOf("animations", "animations", "Animations & scenery", "Animasi tombol, efek partikel & hewan peliharaan"),
            arrayOf("toolbar", "toolbar", "Toolbar", "Gaya, sisi & urutan tombol toolbar"))
        group("Mengetik",
            arrayOf("languages", "languages", "Languages", "Bahasa keyboard & kamus offline"),
            arrayOf("shortcuts", "suggestions", "Shortcuts & suggestions", "Saran kata, koreksi otomatis & Auto-Text"),
            arrayOf("shortcut_manager", "backup", "Shortcuts, stats & backup", "Kelola pintasan, statistik WPM, ekspor & impor data"),
            arrayOf("typing_tools", "shield", "Typing & privacy tools", "Anti-intip, auto-wrap, mode senyap & dynamic bar"),
            arrayOf("clipboard", "clipboard", "Clipboard & GIF", "Riwayat papan klip & tangkapan layar"),
            arrayOf("translator", "translate", "Live translator", "Terjemahan langsung saat mengetik"),
            arrayOf("ai_assistant", "ai_rewrite", "AI Assistant", "Penyedia AI, API key, model & tes koneksi"),
            arrayOf("user_dictionary", "dictionary", "User dictionary", "Kata yang dipelajari keyboard"),
            arrayOf("feedback", "sound", "Vibration & sound", "Getaran, suara tombol & SFX kustom"))
        group("Sistem",
            arrayOf("updates", "update", "Cloud updates", "Periksa & pasang pembaruan ZBoard"),
            arrayOf("feedback_user", "feedback", "Send feedback", "Kritik, saran & laporan bug"),
            arrayOf("advanced", "settings", "Advanced settings", "Kalibrasi sentuhan & kecepatan tombol"),
            arrayOf("about", "info", "About ZBoard", "Versi, sinkronisasi & panduan awal"))
        col.addView(ExpressiveSubScreens.sectionLabel(this, tokens, "Tata letak"))
        // The switch shows the current layout choice; changing it stores the new value and calls
        // recreate, so onCreate runs again and picks the other UI.
        col.addView(ExpressiveWidgets.buildSwitchRow(this, tokens, "layout", b[0], "Classic settings layout",
            "Matikan untuk memakai tampilan pengaturan Compose", true, true,
            AppUiStyleManager.isClassicLayout(this)) { _, c ->
            AppUiStyleManager.setClassicLayout(this, c)
            recreate()
        })
        return root
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The Compose view gets results first; when it reports them handled, the background image
        // path is skipped.
        composeView?.let { if (composeSettingsResult(it, requestCode, resultCode, data)) return }
        val uri = data?.data
        // Only the gallery picker's own request with RESULT_OK and a data URI goes on.
        if (requestCode != REQ_PICK_IMAGE || resultCode != RESULT_OK || uri == null) return
        if (ThemeImage.import(this, uri)) {
            // After a successful import the image is recorded in prefs and the background is
            // marked dirty for LiveKeyboardSync.
            prefs.putImage()
            LiveKeyboardSync.markBgDirty(this)
            Toast.makeText(this, "Foto latar keyboard diterapkan", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Gagal memuat foto", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        // Guards the case where onCreate never reached the SoundBank assignment, where release
        // would otherwise hit an uninitialized lateinit.
        if (::preview.isInitialized) preview.release()
        super.onDestroy()
    }

    companion object {
        /**
         * Matched in onActivityResult only after the Compose view has declined the result.
         */
        private const val REQ_PICK_IMAGE = 41
    }
}
