/*
 * Hosts the keyboard's floating tools in a transparent, titleless activity that carries one task
 * and then finishes. onCreate routes by intent: an ACTION_SEND share goes to handleIncomingShare,
 * a missing or empty dialog type starts speech recognition, studio types go to
 * CustomMediaPickerActivity, two types open the system document picker, and any other type builds
 * a dialog in showDialogForType. onActivityResult stages feedback media, imports backups, offers
 * other results to CustomMediaPickerActivity, or commits recognized speech. Dialog dismissal,
 * close buttons and most result paths end in finish(), and onDestroy dismisses the tracked dialog
 * and asks FloatingDialogHelper to close its dialog for the input service.
 */
package com.example.materialkeyboard

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * Activity transparan pembawa dialog mengambang keyboard.
 * Menangani:
 * 1. Pengenalan suara (Google Speech) bila tidak ada tipe dialog.
 * 2. Dialog alat (kalkulator, catatan, font, transform, resize, menu, HTML, pengumuman, dll).
 * 3. Pemilih media/backup dan konten yang diterima lewat Share.
 */
class VoiceInputActivity : Activity() {

    companion object {
        /**
         * Request code for the speech recognizer. onActivityResult checks it last, after
         * CustomMediaPickerActivity has been offered the result.
         */
        private const val REQ_VOICE = 77
        /**
         * Intent extra read in onCreate; a null or empty value means voice input.
         */
        const val EXTRA_DIALOG_TYPE = "dialog_type"

        /**
         * Request codes for the two document-picker launches. onActivityResult handles them before
         * calling CustomMediaPickerActivity.handleHostActivityResult.
         */
        private const val REQ_BACKUP_IMPORT = 7408
        private const val REQ_FEEDBACK_MEDIA = 7409
        /**
         * Extra holding the markup for the "html" type, read from this activity's intent in
         * showDialogForType.
         */
        const val EXTRA_HTML_CONTENT = "html_content"
    }

    /**
     * Set only by showDialogForType after show(), so onDestroy can dismiss it. It stays null on
     * the voice, share and picker paths.
     */
    private var activeDialog: Dialog? = null

    /**
     * Given to the tool view builders and close buttons. Running it finishes the activity, and
     * onDestroy then dismisses the dialog. With a null activity it does nothing.
     */
    class FinishRunnable(private val activity: Activity?) : Runnable {
        override fun run() {
            activity?.finish()
        }
    }

    /**
     * Any dismissal of the dialog, whether by cancel, outside touch or its own controls, finishes
     * the host, so no empty transparent activity is left behind.
     */
    class DismissListener(private val activity: Activity?) : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface?) {
            activity?.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 1. Buat Activity menjadi transparan & bebas border untuk jadi wadah dialog mengambang
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // ADJUST_RESIZE shrinks the window when the soft keyboard appears. STATE_VISIBLE asks
            // for the soft input to show on entry, so dialogs with text fields open ready to type.
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
            )
        }

        val intent = intent
        // Shares are checked before the dialog type, and the return stops an ACTION_SEND from also
        // opening voice input or a dialog.
        if (intent != null && Intent.ACTION_SEND == intent.action) {
            handleIncomingShare(intent)
            return
        }

        // 2. Baca tipe tampilan dialog yang ingin dibuka di Activity ini
        val type = getIntent().getStringExtra(EXTRA_DIALOG_TYPE)
        // Null and "" both start speech recognition. Any other unmatched non-empty type reaches
        // showDialogForType, which finishes when it gets no view.
        if (type == null || type.isEmpty()) {
            // Default: input suara (Mic)
            startSpeechRecognition()
        } else if ("studio_pick_video" == type) {
            // Each studio type maps to a mode string for runStudioInHost. Results from that flow
            // are offered to CustomMediaPickerActivity.handleHostActivityResult in
            // onActivityResult.
            CustomMediaPickerActivity.runStudioInHost(this, "pick_video")
        } else if ("studio_pick_image" == type) {
            CustomMediaPickerActivity.runStudioInHost(this, "pick_image")
        } else if ("studio_pick_clip_image" == type) {
            CustomMediaPickerActivity.runStudioInHost(this, "pick_clip_image")
        } else if ("studio_pick_clip_video" == type) {
            CustomMediaPickerActivity.runStudioInHost(this, "pick_clip_video")
        } else if ("studio_record_clip_video" == type) {
            CustomMediaPickerActivity.runStudioInHost(this, "record_clip_video")
        } else if ("req_clip_perm" == type) {
            CustomMediaPickerActivity.runStudioInHost(this, "req_clip_perm")
        } else if ("studio_pick_url" == type) {
            CustomMediaPickerActivity.runStudioInHost(this, "pick_url")
        } else if ("studio_pick_audio" == type) {
            CustomMediaPickerActivity.runStudioInHost(this, "pick_audio")
        } else if ("studio_keycaps" == type) {
            CustomMediaPickerActivity.runStudioInHost(this, "keycap_studio")
        } else if ("studio_pick_feedback_media" == type) {
            try {
                val pickerIntent = android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT)
                pickerIntent.addCategory(android.content.Intent.CATEGORY_OPENABLE)
                pickerIntent.type = "*/*"
                pickerIntent.putExtra(android.content.Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                startActivityForResult(pickerIntent, REQ_FEEDBACK_MEDIA)
            } catch (e: Throwable) {
                android.widget.Toast.makeText(this, "Pemilih media tidak tersedia", android.widget.Toast.LENGTH_SHORT).show()
                finish()
            }
        } else if ("studio_import_backup" == type) {
            try {
                val importIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                importIntent.addCategory(Intent.CATEGORY_OPENABLE)
                importIntent.type = "*/*"
                importIntent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/json", "text/plain", "*/*"))
                startActivityForResult(importIntent, REQ_BACKUP_IMPORT)
            } catch (e: Throwable) {
                android.widget.Toast.makeText(this, "File manager tidak tersedia", android.widget.Toast.LENGTH_SHORT).show()
                finish()
            }
        } else {
            // Tampilkan Dialog sesuai Tipe yang diminta
            showDialogForType(type)
        }
    }

    /**
     * A view staged in FloatingDialogHelper.pendingCardContent takes priority over the type. It is
     * cleared at once so it is used only once, and detached from its old parent because Android
     * refuses to add a view that already has a parent.
     */
    private fun showDialogForType(dialogType: String) {
        val finisher = FinishRunnable(this)

        var customView: View? = null
        val pending = FloatingDialogHelper.pendingCardContent
        if (pending != null) {
            customView = pending
            FloatingDialogHelper.pendingCardContent = null
            try {
                if (pending.parent is android.view.ViewGroup) {
                    (pending.parent as android.view.ViewGroup).removeView(pending)
                }
            } catch (e: Throwable) {
            }
        }

        if (customView == null) {
            // "tools" and "menu" share one view, as do "app_update" and "update". Any unlisted
            // type yields null.
            customView = when {
                dialogType == "calc" -> CalculatorKeyboardHelper.getOrCreateCalculatorView(this, finisher)
                dialogType == "note" -> ScratchpadHelper.getOrCreateScratchpadView(this, finisher)
                dialogType == "font" -> UnicodeFontConverter.getOrCreateFontView(this, finisher)
                dialogType == "transform" -> TextTransformerUtils.getOrCreateTransformView(this, finisher)
                dialogType == "resize" -> ToolsMenuHelper.getOrCreateResizeView(this, finisher)
                dialogType == "tools" || dialogType == "menu" -> ToolsMenuHelper.getOrCreateToolsView(this, finisher)
                dialogType == "html" -> createHtmlDialogView(intent.getStringExtra(EXTRA_HTML_CONTENT))
                dialogType == "maintenance" -> createMaintenanceFallbackView(finisher)
                dialogType == "announcement" -> createAnnouncementFallbackView(finisher)
                dialogType == "app_update" || dialogType == "update" -> {
                    AppUpdateInstallerHelper.createUpdateDialogView(this, finisher)
                }
                dialogType == "notif_permission" -> {
                    RemoteControlManager.createNotifPermissionView(this, finisher)
                }
                else -> null
            }
        }

        // With nothing to show, the activity finishes at once rather than staying as an invisible
        // window.
        if (customView == null) {
            finish()
            return
        }

        val d = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setView(customView)
            .create()
            
        // A mandatory dialog cannot be closed by tapping outside it or with the back key. It
        // closes only through its own controls.
        d.setCancelable(!FloatingDialogHelper.pendingIsMandatory)
        d.setCanceledOnTouchOutside(!FloatingDialogHelper.pendingIsMandatory)
        // Ties the activity's lifetime to the dialog: once the dialog is dismissed, the host
        // finishes.
        d.setOnDismissListener(DismissListener(this))
        
        val win = d.window
        if (win != null) {
            win.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val screenWidth = resources.displayMetrics.widthPixels
            // Width is the smaller of 94% of the screen and the value FloatingDialogHelper.dp
            // gives for 420. On a 1080 px wide screen the first term is 1015 px, which is used
            // unless the converted 420 is smaller.
            val targetWidth = Math.min((screenWidth * 0.94f).toInt(), FloatingDialogHelper.dp(this, 420))
            win.setLayout(targetWidth, WindowManager.LayoutParams.WRAP_CONTENT)
            win.setGravity(android.view.Gravity.CENTER)
        }
        
        d.show()
        // Stored after show() so onDestroy can dismiss it if the activity is destroyed first.
        activeDialog = d
    }

    /**
     * Builds a rounded panel holding a WebView and a close button. Null or empty content leaves
     * the WebView blank, and the close button finishes the activity.
     */
    private fun createHtmlDialogView(htmlContent: String?): View {
        val density = resources.displayMetrics.density

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val padding = (16 * density).toInt()
        layout.setPadding(padding, padding, padding, padding)
        val panelBg = GradientDrawable()
        panelBg.setColor(Color.parseColor("#1E2129"))
        panelBg.cornerRadius = 20 * density
        panelBg.setStroke((1 * density).toInt(), Color.parseColor("#373E4D"))
        layout.background = panelBg

        // Tambah WebView
        val webView = WebView(this)
        // Height is the smaller of dp(380) and 60% of screen height. On a 2400 px tall screen the
        // second term is 1440 px.
        val webParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            Math.min(FloatingDialogHelper.dp(this, 380), (resources.displayMetrics.heightPixels * 0.60f).toInt())
        )
        webView.layoutParams = webParams
        webView.setBackgroundColor(Color.TRANSPARENT)
        if (htmlContent != null && htmlContent.isNotEmpty()) {
            // A null base URL loads the string itself as UTF-8 HTML rather than fetching a page.
            webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null)
        }
        layout.addView(webView)

        // Tombol Tutup
        val btnClose = TextView(this)
        btnClose.text = "Tutup"
        btnClose.textSize = 13f
        btnClose.setTypeface(Typeface.DEFAULT_BOLD)
        btnClose.setTextColor(Color.WHITE)
        btnClose.gravity = android.view.Gravity.CENTER
        val btnPadding = (14 * density).toInt()
        btnClose.setPadding(btnPadding, (10 * density).toInt(), btnPadding, (10 * density).toInt())
        val btnBg = GradientDrawable()
        btnBg.setColor(Color.parseColor("#3B82F6"))
        btnBg.cornerRadius = 10 * density
        btnClose.background = btnBg
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.setMargins(0, (12 * density).toInt(), 0, 0)
        btnClose.layoutParams = lp
        // The button does not dismiss the dialog directly. Finishing the activity leads onDestroy
        // to dismiss it.
        btnClose.setOnClickListener(ActivityFinisherClickBridge(FinishRunnable(this)))
        layout.addView(btnClose)

        return layout
    }

    /**
     * Turns a Runnable into a click listener. A null finisher makes the click do nothing.
     */
    private class ActivityFinisherClickBridge(private val finisher: Runnable?) : View.OnClickListener {
        override fun onClick(v: View?) {
            finisher?.run()
        }
    }

    /**
     * Title and message come from RemoteControlManager, and the button runs the given finisher.
     */
    private fun createMaintenanceFallbackView(finisher: Runnable): View {
        val density = resources.displayMetrics.density
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val padding = (20 * density).toInt()
        layout.setPadding(padding, (18 * density).toInt(), padding, (18 * density).toInt())

        val tvTitle = TextView(this)
        tvTitle.text = RemoteControlManager.getMaintenanceTitle(this)
        tvTitle.textSize = 17f
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD)
        tvTitle.setTextColor(Color.parseColor("#F59E0B"))
        layout.addView(tvTitle)

        val tvMsg = TextView(this)
        tvMsg.text = RemoteControlManager.getMaintenanceMessage(this)
        tvMsg.textSize = 13f
        tvMsg.setTextColor(Color.WHITE)
        tvMsg.setPadding(0, (8 * density).toInt(), 0, (16 * density).toInt())
        layout.addView(tvMsg)

        val btnClose = TextView(this)
        btnClose.text = "Tutup"
        btnClose.setTextColor(Color.WHITE)
        btnClose.textSize = 13f
        btnClose.gravity = android.view.Gravity.CENTER
        btnClose.setPadding((16 * density).toInt(), (10 * density).toInt(), (16 * density).toInt(), (10 * density).toInt())
        val bg = GradientDrawable()
        bg.setColor(Color.parseColor("#E65100"))
        bg.cornerRadius = 8 * density
        btnClose.background = bg
        btnClose.setOnClickListener(ActivityFinisherClickBridge(finisher))
        layout.addView(btnClose)

        return layout
    }

    /**
     * Texts come from the "remote_dialog" object in RemoteControlManager's config. Each text falls
     * back to a default when the config, the object or the key is missing.
     */
    private fun createAnnouncementFallbackView(finisher: Runnable): View {
        val density = resources.displayMetrics.density
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val padding = (20 * density).toInt()
        layout.setPadding(padding, (18 * density).toInt(), padding, (18 * density).toInt())

        val config = RemoteControlManager.getConfig(this)
        // If "remote_dialog" exists but is not a JSON object, optJSONObject returns null and all
        // defaults apply.
        val remoteDialog = if (config != null && config.has("remote_dialog")) {
            config.optJSONObject("remote_dialog")
        } else {
            null
        }

        val tvTitle = TextView(this)
        tvTitle.text = remoteDialog?.optString("title", "📢 Pengumuman") ?: "📢 Pengumuman"
        tvTitle.textSize = 17f
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD)
        tvTitle.setTextColor(Color.parseColor("#60A5FA"))
        layout.addView(tvTitle)

        val tvMsg = TextView(this)
        tvMsg.text = remoteDialog?.optString("message", "") ?: ""
        tvMsg.textSize = 13f
        tvMsg.setTextColor(Color.WHITE)
        tvMsg.setPadding(0, (8 * density).toInt(), 0, (16 * density).toInt())
        layout.addView(tvMsg)

        val btnClose = TextView(this)
        btnClose.text = remoteDialog?.optString("button_text", "Mengerti") ?: "Mengerti"
        btnClose.setTextColor(Color.WHITE)
        btnClose.textSize = 13f
        btnClose.gravity = android.view.Gravity.CENTER
        btnClose.setPadding((16 * density).toInt(), (10 * density).toInt(), (16 * density).toInt(), (10 * density).toInt())
        val bg = GradientDrawable()
        bg.setColor(Color.parseColor("#10B981"))
        bg.cornerRadius = 8 * density
        btnClose.background = bg
        btnClose.setOnClickListener(ActivityFinisherClickBridge(finisher))
        layout.addView(btnClose)

        return layout
    }

    /**
     * The language code from VoiceRecognitionHelper (with a null second argument) is applied to
     * the intent by configureIntent. If the launch throws, for example because no recognizer is
     * installed, a toast is attempted and the activity finishes.
     */
    private fun startSpeechRecognition() {
        try {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            val langCode = VoiceRecognitionHelper.getLanguageCode(this, null)
            VoiceRecognitionHelper.configureIntent(intent, langCode)
            startActivityForResult(intent, REQ_VOICE)
        } catch (e: Throwable) {
            val msg = "Fitur suara Google tidak tersedia di perangkat ini"
            try {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            } catch (t: Throwable) {}
            finish()
        }
    }

    /**
     * Read in onDestroy; it may be null when no input service is known.
     */
    private fun getService(): InputMethodService? {
        val service = VoiceRecognitionHelper.getService()
        return service
    }

    /**
     * A stream takes priority over text. The stream import runs on a background thread, and
     * ShareToastFinishRunnable finishes the activity, so that path returns early. The text path
     * and any error fall through to finish().
     */
    private fun handleIncomingShare(intent: Intent) {
        try {
            val type = intent.type ?: ""
            val streamUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            val text = intent.getStringExtra(Intent.EXTRA_TEXT)

            if (streamUri != null) {
                // Lowercasing with Locale.US makes "VIDEO/MP4" count as video. A missing type
                // becomes "" and goes down the image path.
                val isVideo = type.lowercase(Locale.US).startsWith("video/")
                Thread(ShareImportRunnable(this, streamUri, isVideo)).start()
                return
            }

            // trim { it <= ' ' } strips spaces and control characters, so whitespace-only text is
            // ignored and the stored text is trimmed.
            if (text != null && text.trim { it <= ' ' }.isNotEmpty()) {
                try {
                    // ClipboardStore diakses lewat refleksi
                    val storeClass = Class.forName("com.example.materialkeyboard.ClipboardStore")
                    // Reads the static Companion field, calls get(Context) on it, then calls
                    // addText(String) on the returned instance. Any missing class or method
                    // throws, the catch swallows it, and no toast appears.
                    val companionField = storeClass.getField("Companion")
                    val companionObj = companionField.get(null)
                    val companionClass = companionObj.javaClass
                    val getMethod = companionClass.getMethod("get", Context::class.java)
                    val store = getMethod.invoke(companionObj, this)
                    val addTextMethod = storeClass.getMethod("addText", String::class.java)
                    addTextMethod.invoke(store, text.trim { it <= ' ' })
                    Toast.makeText(this, "Teks hasil Share disimpan ke Papan Klip!", Toast.LENGTH_SHORT).show()
                } catch (e: Throwable) {
                }
            }
        } catch (e: Throwable) {
        }
        finish()
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 7407 is handled here; other codes leave the activity running. If any
        // permission is granted, ScreenshotObserver is stopped and then started again. The
        // activity finishes whether or not a permission was granted.
        if (requestCode == 7407) {
            if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
                ScreenshotObserver.stop(this)
                ScreenshotObserver.start(this)
                Toast.makeText(this, "Auto-Capture Screenshot & Rekam Layar diaktifkan!", Toast.LENGTH_SHORT).show()
            }
            finish()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A picked document is copied into the cache, and its file, MIME type, name and file URI
        // are recorded in the ExpressiveMergedPages staging fields. A cancelled pick skips all of
        // this, and either way the activity finishes.
        if (requestCode == REQ_FEEDBACK_MEDIA) {
            try {
                if (resultCode == android.app.Activity.RESULT_OK && data != null && data.data != null) {
                    val uri = data.data!!
                    try {
                        // The copy below is made within this callback, so a failure to persist the
                        // grant is ignored.
                        contentResolver.takePersistableUriPermission(uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } catch (e: Throwable) {}

                    // An unknown type becomes application/octet-stream, which is treated like an
                    // image when choosing the default name and extension.
                    val mime = contentResolver.getType(uri) ?: "application/octet-stream"
                    var displayName: String? = null
                    var cursor: Cursor? = null
                    try {
                        // The name is taken from the first row's DISPLAY_NAME column. The cursor
                        // is closed in finally even if the query throws.
                        cursor = contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                        if (cursor != null && cursor.moveToFirst()) {
                            displayName = cursor.getString(0)
                        }
                    } catch (e: Throwable) {} finally {
                        try { cursor?.close() } catch (e: Throwable) {}
                    }

                    // Fallback order is display name, then lastPathSegment, then a fixed name by
                    // MIME. For example, a blank name, a null path and video/mp4 give
                    // "rekaman_layar.mp4".
                    val finalName = if (displayName == null || displayName.trim().isEmpty()) {
                        val path = uri.lastPathSegment
                        if (path != null && !path.isEmpty()) path else (if (mime.startsWith("video/")) "rekaman_layar.mp4" else "screenshot.jpg")
                    } else {
                        displayName
                    }

                    var ext = ""
                    // "clip.final.mp4" gives ".mp4". "photo." (dot last) and "README" (no dot) get
                    // the MIME default, ".jpg" for a non-video type.
                    val dotIndex = finalName.lastIndexOf('.')
                    if (dotIndex >= 0 && dotIndex < finalName.length - 1) {
                        ext = finalName.substring(dotIndex)
                    } else {
                        ext = if (mime.startsWith("video/")) ".mp4" else ".jpg"
                    }

                    // The previously staged file is deleted once a new copy has been staged, so
                    // repeated picks do not pile up copies in feedback_media.
                    val oldPending = ExpressiveMergedPages.pendingFeedbackMediaFile

                    // The local shadows the Activity property. In its own initializer the local is
                    // not yet in scope, so File(cacheDir, ...) uses the app's cache directory.
                    val cacheDir = File(cacheDir, "feedback_media")
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs()
                    }
                    // The timestamp keeps each copy's name distinct from the previously staged file.
                    val cacheFile = File(cacheDir, "fb_" + System.currentTimeMillis() + ext)

                    // openInputStream may return null. In that case only a toast is shown, and the
                    // staging fields and the old file stay unchanged.
                    val inputStream = contentResolver.openInputStream(uri)
                    if (inputStream != null) {
                        inputStream.use {
                            FileOutputStream(cacheFile).use { outputStream ->
                                val buffer = ByteArray(16384)
                                var bytesRead: Int
                                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                    outputStream.write(buffer, 0, bytesRead)
                                }
                                outputStream.flush()
                                outputStream.close()
                                inputStream.close()
                            }
                        }

                        // Simpan ke staging area
                        ExpressiveMergedPages.pendingFeedbackMediaFile = cacheFile
                        // The staged URI points to the cache copy, not the picked document. The
                        // old file is deleted only after all four fields point to the new copy.
                        ExpressiveMergedPages.pendingFeedbackMediaMime = mime
                        ExpressiveMergedPages.pendingFeedbackMediaName = finalName
                        ExpressiveMergedPages.pendingFeedbackMediaUri = Uri.fromFile(cacheFile)
                        if (oldPending != null) {
                            try { oldPending.delete() } catch (e: Throwable) {}
                        }
                        android.widget.Toast.makeText(this, "Lampiran siap dipreview & dikirim!", android.widget.Toast.LENGTH_SHORT).show()
                    } else {
                        android.widget.Toast.makeText(this, "Gagal membaca file lampiran", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (t: Throwable) {
                // Any failure, including IO errors during the copy, shows the exception message. A
                // failure before the staging assignments leaves the earlier staged file in place.
                android.widget.Toast.makeText(this, "Gagal memuat lampiran: " + t.message, android.widget.Toast.LENGTH_SHORT).show()
            }
            finish()
            return
        }

        // Only a successful pick with data imports. A cancelled import falls through, is offered
        // to CustomMediaPickerActivity, and otherwise reaches the final finish().
        if (requestCode == REQ_BACKUP_IMPORT && resultCode == android.app.Activity.RESULT_OK && data != null && data.data != null) {
            DataBackupHelper.importFromUri(this, data.data)
            finish()
            return
        }

        // When CustomMediaPickerActivity claims the result, this method returns without calling
        // finish().
        if (CustomMediaPickerActivity.handleHostActivityResult(this, requestCode, resultCode, data)) {
            return
        }

        if (requestCode == REQ_VOICE && resultCode == RESULT_OK && data != null) {
            val list = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // Only the first result is used, and only if it is not blank; it is committed
            // untrimmed. A cancellation, an empty list or other codes reach finish() without
            // committing.
            if (list != null && !list.isEmpty() && list[0] != null && !list[0].trim { it <= ' ' }.isEmpty()) {
                VoiceRecognitionHelper.commitVoiceText(list[0])
            }
        }
        // Selesaikan Activity begitu selesai mengetik
        finish()
    }
    
    /**
     * Dismisses the tracked dialog if it is still showing and ignores errors, which also triggers
     * DismissListener on an already finishing activity. Then, if an input service is known,
     * FloatingDialogHelper is asked to dismiss its dialog.
     */
    override fun onDestroy() {
        val d = activeDialog
        if (d != null && d.isShowing) {
            try {
                d.dismiss()
            } catch (t: Throwable) {}
            activeDialog = null
        }
        val inputService = getService()
        if (inputService != null) {
            FloatingDialogHelper.dismissDialog(inputService)
        }
        super.onDestroy()
    }

    /**
     * Runs off the main thread. A video goes to ClipMediaManager with source "share", anything
     * else to ScreenshotObserver.importImageUri. It then posts the toast and finish back to the UI
     * thread, holding the activity until it is done.
     */
    private class ShareImportRunnable(
        private val host: android.app.Activity,
        private val uri: Uri,
        private val isVideo: Boolean
    ) : Runnable {
        override fun run() {
            if (isVideo) {
                ClipMediaManager.importVideoFromUri(host, uri, "share")
            } else {
                ScreenshotObserver.importImageUri(host, uri)
            }
            host.runOnUiThread(ShareToastFinishRunnable(host, isVideo))
        }
    }

    /**
     * The message depends only on isVideo. After the toast it finishes the host, ending the share
     * stream path.
     */
    private class ShareToastFinishRunnable(
        private val host: android.app.Activity,
        private val isVideo: Boolean
    ) : Runnable {
        override fun run() {
            val msg = if (isVideo) "Video hasil Share disimpan ke Papan Klip!" else "Gambar/GIF hasil Share disimpan ke Papan Klip!"
            Toast.makeText(host, msg, Toast.LENGTH_SHORT).show()
            host.finish()
        }
    }

}
