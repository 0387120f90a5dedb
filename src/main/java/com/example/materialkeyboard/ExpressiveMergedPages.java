/*
 * Builds the keyboard's settings sub-screens as plain view trees and ties each control to a stored
 * preference. buildScreen maps a route key to one private builder. Each builder gets a scrolling
 * root and an inner column from ExpressiveSubScreens.wrapScroll, fills the column with rows,
 * switches, chips and sliders from ExpressiveWidgets, and returns the root. Controls write through
 * ZBoardPrefsBridge or through named SharedPreferences files, and some then flag LiveKeyboardSync
 * so the running keyboard refreshes. Dictionary download, update check, APK download and feedback
 * upload run on worker threads and post their results to the main looper. The feedback screen
 * shares its pending attachment with other activities through four public static volatile fields.
 */
package com.example.materialkeyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.example.materialkeyboard.updates.AppUpdate;
import com.example.materialkeyboard.updates.UpdateResult;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Merged Expressive settings pages: background, animations, toolbar, languages, clipboard,
 * shortcuts & suggestions, live translator, vibration & sound, cloud updates, user feedback,
 * about and advanced settings.
 */
public class ExpressiveMergedPages {
    
    /**
     * Converts a dp value to pixels by delegating to ExpressiveWidgets.dp, so every margin and
     * padding in this class uses the same conversion as the shared widgets.
     */
    private static int dp(Context ctx, int val) { return ExpressiveWidgets.dp(ctx, val); }

    /**
     * Compares the key against fixed literals in order and returns the first matching builder's
     * view. The literal is the receiver of equals, so a null key matches nothing instead of
     * throwing. Only the "about" builder receives the router.
     */
    public static View buildScreen(Activity act, 
                                   final ExpressiveStyleTokens.PaletteTokens tokens,
                                   String key,
                                   final Runnable onPaletteChanged,
                                   final ExpressiveSubScreens.RouteCallback router) {
        if ("background".equals(key)) return buildBackgroundScreen(act, tokens, onPaletteChanged);
        if ("animations".equals(key)) return buildAnimationsScreen(act, tokens, onPaletteChanged);
        if ("toolbar".equals(key)) return buildToolbarScreen(act, tokens, onPaletteChanged);
        if ("languages".equals(key)) return buildLanguagesScreen(act, tokens, onPaletteChanged);
        if ("clipboard".equals(key)) return buildClipboardScreen(act, tokens, onPaletteChanged);
        // Two route keys, "shortcuts" and "suggestions", open the same combined screen.
        if ("shortcuts".equals(key) || "suggestions".equals(key)) return buildShortcutsSuggestionsScreen(act, tokens, onPaletteChanged);
        if ("translator".equals(key)) return buildTranslatorScreen(act, tokens, onPaletteChanged);
        if ("feedback".equals(key)) return buildFeedbackScreen(act, tokens, onPaletteChanged);
        if ("feedback_user".equals(key)) return buildUserFeedbackScreen(act, tokens, onPaletteChanged);
        if ("updates".equals(key)) return buildCloudUpdateScreen(act, tokens, onPaletteChanged);
        if ("about".equals(key)) return buildAboutScreen(act, tokens, onPaletteChanged, router);
        if ("advanced".equals(key)) return buildAdvancedScreen(act, tokens, onPaletteChanged);
        // Any unrecognised key yields null rather than a fallback screen, so callers must handle a
        // null view.
        return null;
    }

    // ========================================================================
    // BACKGROUND SYSTEM (Selection Gallery, Photo/Video & 8K TikTok links)
    // ========================================================================
    private static View buildBackgroundScreen(final Activity act, 
                                              final ExpressiveStyleTokens.PaletteTokens tk,
                                              final Runnable rt) {
        // Initialize video/image store context
        VideoBgHelper.initCtx(act);

        // One-element array used as an out parameter: wrapScroll returns the scrolling root and
        // stores the inner content column in out[0]. Every later addView on this screen targets
        // that column. Each builder below repeats this pattern.
        LinearLayout[] out = new LinearLayout[1];
        // The screen title and the palette-changed runnable are handed through to the shared
        // scroll wrapper. The returned root is what this method finally returns.
        View root = ExpressiveSubScreens.wrapScroll(act, tk, "Keyboard background", rt, out, true);
        LinearLayout ccL = out[0];

        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Photo, Video & TikTok 8K source"));
        
        // 1. Image Gallery / Photo Picker
        ccL.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "image", tk.badgeColors[0],
                "Pick photo from gallery", "Pilih foto dari HP untuk wallpaper keyboard", true, false, "chevron", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Try the gallery picker first, fall back to the studio picker
                    if (!ZBoardPrefsBridge.launchActivityPicker(act, "pickImage", "image/*")) {
                        launchStudioMode(act, "studio_pick_image");
                    }
                }
            }));
            
        // 1.1 Custom Photo Positioning & Dimensions
        ccL.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "tune", tk.badgeColors[1],
                "Upload & Crop Photo Position", "Unggah foto dari HP dan atur posisi atas/bawah/zoom", false, false, "chevron", new View.OnClickListener() {
                // Skips the system picker and always opens the studio overlay in the same image
                // mode the first row falls back to.
                @Override
                public void onClick(View v) {
                    launchStudioMode(act, "studio_pick_image");
                }
            }));
            
        // 1.2 Custom Video/GIF & Time Range Trimmer
        ccL.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "animations", tk.badgeColors[2],
                "Upload & Crop HD Video / GIF", "Pilih video HP atau GIF bergerak & crop durasi untuk latar keyboard", false, false, "chevron", new View.OnClickListener() {
                // Opens the studio overlay in video mode. Each row on this screen differs only in
                // the dialog_type string passed to launchStudioMode.
                @Override
                public void onClick(View v) {
                    launchStudioMode(act, "studio_pick_video");
                }
            }));

        // 2. TikTok / online video URL input
        ccL.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "bolt", tk.badgeColors[3],
                "Import TikTok 8K / Online URL (No Watermark)", "Tempel link TikTok / video online resolusi tinggi langsung", false, false, "chevron", new View.OnClickListener() {
                // Opens the studio overlay in its URL mode. No URL is read or checked on this
                // screen.
                @Override
                public void onClick(View v) {
                    launchStudioMode(act, "studio_pick_url");
                }
            }));

        // 3. Custom Keycaps & Launch Studios
        ccL.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "sparkles", tk.badgeColors[4],
                "Studio Keycaps & 6.400+ Efek Keys Café", "Kustomisasi keycap mandiri & efek visual melimpah", false, false, "chevron", new View.OnClickListener() {
                // The "studio_keycaps" mode is also opened from the animations screen and from the
                // vibration and sound screen.
                @Override
                public void onClick(View v) {
                    launchStudioMode(act, "studio_keycaps");
                }
            }));

        // 4. Remove Background
        ccL.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "trash", tk.badgeColors[4],
                "Remove background image / video", "Hapus foto & video latar untuk kembali ke warna tema bersih", false, true, null, new View.OnClickListener() {
                // Clears the stored image, turns the videoBg flag off, then marks the background
                // dirty. The flag comes before the dirty mark so the keyboard's refresh already
                // sees both changes. On the video side, this handler changes only that flag.
                @Override
                public void onClick(View v) {
                    ZBoardPrefsBridge.clearImage(act);
                    ZBoardPrefsBridge.putBool(act, "videoBg", false);
                    LiveKeyboardSync.markBgDirty(act);
                    Toast.makeText(act, "Latar belakang foto & video dihapus", Toast.LENGTH_SHORT).show();
                }
            }));

        // Background Calibrations
        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Blur, dim & key opacity"));
        // Dim runs from 0 to 90%, default 25, so some of the picture always shows through.
        ccL.addView(ExpressiveWidgets.buildSliderCard(act, tk, "Background dim", "Gelapkan latar agar huruf tombol tetap tajam terbaca",
                0, 90, ZBoardPrefsBridge.getInt(act, "imageDim", 25), "%", true, false, new ExpressiveWidgets.OnSliderChange() {
                // Each slider change is saved at once and followed by a background dirty mark. The
                // same keys are read back as the slider's starting value the next time this screen
                // is built.
                @Override
                public void onChanged(int p, boolean f) {
                    ZBoardPrefsBridge.putInt(act, "imageDim", p);
                    LiveKeyboardSync.markBgDirty(act);
                }
            }));
        ccL.addView(ExpressiveWidgets.buildSliderCard(act, tk, "Image & video blur", "Efek buram halus di belakang tombol",
                0, 100, ZBoardPrefsBridge.getInt(act, "bgBlur", 0), "%", false, false, new ExpressiveWidgets.OnSliderChange() {
                // One slider drives two keys: bgBlur and videoBlur always receive the same value.
                // The shown starting value comes from bgBlur alone, defaulting to 0.
                @Override
                public void onChanged(int p, boolean f) {
                    ZBoardPrefsBridge.putInt(act, "bgBlur", p);
                    ZBoardPrefsBridge.putInt(act, "videoBlur", p);
                    LiveKeyboardSync.markBgDirty(act);
                }
            }));
        ccL.addView(ExpressiveWidgets.buildSliderCard(act, tk, "Keycap opacity", "Transparansi tombol di atas wallpaper",
                0, 100, ZBoardPrefsBridge.getInt(act, "keyAlpha", 60), "%", false, false, new ExpressiveWidgets.OnSliderChange() {
                // Keycap opacity is saved without any LiveKeyboardSync call, unlike the dim and
                // blur sliders above.
                @Override
                public void onChanged(int p, boolean f) {
                    ZBoardPrefsBridge.putInt(act, "keyAlpha", p);
                }
            }));

        // Interactive Position & Dimension Calibration
        ccL.addView(ExpressiveWidgets.buildSliderCard(act, tk, "Vertical crop position", "Posisi fokus vertikal gambar / video",
                0, 100, VideoBgHelper.getPosY(act), "%", false, false, new ExpressiveWidgets.OnSliderChange() {
                // The vertical position is kept in two places: VideoBgHelper's own store and the
                // imagePos key. The background is then marked dirty. The horizontal and zoom
                // sliders below only call VideoBgHelper.
                @Override
                public void onChanged(int p, boolean f) {
                    VideoBgHelper.setPosY(act, p);
                    ZBoardPrefsBridge.putInt(act, "imagePos", p);
                    LiveKeyboardSync.markBgDirty(act);
                }
            }));
        ccL.addView(ExpressiveWidgets.buildSliderCard(act, tk, "Horizontal crop position", "Posisi fokus kiri / kanan gambar / video",
                0, 100, VideoBgHelper.getPosX(act), "%", false, false, new ExpressiveWidgets.OnSliderChange() {
                // The horizontal position goes only to VideoBgHelper, with no imagePos-style copy
                // and no dirty mark.
                @Override
                public void onChanged(int p, boolean f) {
                    VideoBgHelper.setPosX(act, p);
                }
            }));
        // The zoom range starts at 100, so framing can be enlarged up to 250 percent but never set
        // below 100.
        ccL.addView(ExpressiveWidgets.buildSliderCard(act, tk, "Background zoom", "Perbesar / perkecil framing foto atau video latar",
                100, 250, VideoBgHelper.getZoomPct(act), "%", false, true, new ExpressiveWidgets.OnSliderChange() {
                @Override
                public void onChanged(int p, boolean f) {
                    VideoBgHelper.setZoomPct(act, p);
                }
            }));

        // Audio Sync Settings
        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Video background audio"));
        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "sound", tk.badgeColors[1],
                "Mute video audio", "Bisukan suara video latar belakang secara default", true, false,
                VideoBgHelper.isMuted(act), new ExpressiveWidgets.OnCheckedChange() {
                // Saves the mute flag and then applies the player settings right away. The volume
                // and speed sliders follow the same save-then-apply order.
                @Override
                public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                    VideoBgHelper.setMuted(act, c);
                    VideoBgHelper.applyLivePlayerSettings(act);
                }
            }));
        ccL.addView(ExpressiveWidgets.buildSliderCard(act, tk, "Video volume", "Tingkat volume audio video latar",
                0, 100, VideoBgHelper.getVolume(act), "%", false, false, new ExpressiveWidgets.OnSliderChange() {
                @Override
                public void onChanged(int p, boolean f) {
                    VideoBgHelper.setVolume(act, p);
                    VideoBgHelper.applyLivePlayerSettings(act);
                }
            }));
        // Pitch is stored as a float factor while the slider works in whole percent. A stored 1.25
        // shows as 125, and moving the slider to 80 saves 0.8f. The 50 to 200 range therefore
        // covers factors 0.5 to 2.0.
        ccL.addView(ExpressiveWidgets.buildSliderCard(act, tk, "Video audio pitch", "Nada suara video latar (50% – 200%)",
                50, 200, Math.round(VideoBgHelper.getPitch(act) * 100f), "%", false, false, new ExpressiveWidgets.OnSliderChange() {
                // Only the pitch is saved here. Unlike mute, volume and speed, no
                // applyLivePlayerSettings call follows.
                @Override
                public void onChanged(int p, boolean f) {
                    VideoBgHelper.setPitch(act, p / 100f);
                }
            }));
        // Speed uses the same percent-to-factor mapping as pitch: a slider value of 150 saves 1.5f
        // and then applies the player settings.
        ccL.addView(ExpressiveWidgets.buildSliderCard(act, tk, "Video speed", "Kecepatan pemutaran (50% – 200%)",
                50, 200, Math.round(VideoBgHelper.getSpeed(act) * 100f), "%", false, true, new ExpressiveWidgets.OnSliderChange() {
                @Override
                public void onChanged(int p, boolean f) {
                    VideoBgHelper.setSpeed(act, p / 100f);
                    VideoBgHelper.applyLivePlayerSettings(act);
                }
            }));

        // Returns the scroll root from wrapScroll, not the content column that was filled.
        return root;
    }

    // ========================================================================
    // ANIMATIONS & SCENERY SCREEN
    // ========================================================================
    private static View buildAnimationsScreen(final Activity act, 
                                              final ExpressiveStyleTokens.PaletteTokens tk,
                                              final Runnable rt) {
        // Same out-parameter pattern as the background screen: out[0] receives the column that all
        // rows below are added to.
        LinearLayout[] out = new LinearLayout[1];
        View root = ExpressiveSubScreens.wrapScroll(act, tk, "Animations & Scenery", rt, out, true);
        LinearLayout ccL = out[0];

        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Fluid physics & key feedback"));
        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "animations", tk.badgeColors[0],
                "Fluid keyboard animations", "Aktifkan gerak elastis halus saat mengetik & berpindah panel", true, false,
                ZBoardPrefsBridge.getBool(act, "fluid", true), new ExpressiveWidgets.OnCheckedChange() {
                // The fluid flag defaults to true when unset. It is saved directly with no dirty
                // mark.
                @Override
                public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                    ZBoardPrefsBridge.putBool(act, "fluid", c);
                }
            }));
        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "sparkles", tk.badgeColors[1],
                "Key press glow wave", "Kilau cahaya lembut tiap tombol ditekan", false, false,
                ZBoardPrefsBridge.getBool(act, "pressGlow", true), new ExpressiveWidgets.OnCheckedChange() {
                @Override
                public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                    ZBoardPrefsBridge.putBool(act, "pressGlow", c);
                }
            }));

        // Animation speed is a percentage from 50 to 200 with 100 as the default. It is stored as
        // the raw slider integer.
        ccL.addView(ExpressiveWidgets.buildSliderCard(act, tk, "Animation speed", "Kecepatan animasi tombol & panel",
                50, 200, ZBoardPrefsBridge.getInt(act, "animSpeed", 100), "%", false, false, new ExpressiveWidgets.OnSliderChange() {
                @Override
                public void onChanged(int p, boolean f) {
                    ZBoardPrefsBridge.putInt(act, "animSpeed", p);
                }
            }));
        // Bounce intensity runs from 0 to 100 and defaults to 50. Only the value is saved.
        ccL.addView(ExpressiveWidgets.buildSliderCard(act, tk, "Spring bounce", "Intensitas pantulan pegas Material 3 Expressive",
                0, 100, ZBoardPrefsBridge.getInt(act, "animBounce", 50), "%", false, true, new ExpressiveWidgets.OnSliderChange() {
                @Override
                public void onChanged(int p, boolean f) {
                    ZBoardPrefsBridge.putInt(act, "animBounce", p);
                }
            }));

        // Scenery Particle Effects list
        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Scenery particle effects"));
        
        // The array position is what gets stored under "scene": 0 is None, 1 Autumn leaves, 2
        // Winter snow, 3 Storm. Inserting or reordering names would change what saved indexes
        // mean.
        String[] sceneryNames = new String[]{
            "None", "Autumn leaves", "Winter snow", "Storm"
        };
        
        ccL.addView(ExpressiveSubScreens.buildHorizontalChipCard(act, tk, "Active particle scenery", sceneryNames,
                ZBoardPrefsBridge.getInt(act, "scene", 0), true, false, new ExpressiveWidgets.OnSegmentSelected() {
                    // Saves the chosen index and marks effects dirty so the particle scene changes
                    // without other settings being touched.
                    @Override
                    public void onSelected(int p) {
                        ZBoardPrefsBridge.putInt(act, "scene", p);
                        LiveKeyboardSync.markFxDirty(act);
                    }
                }));

        // Expressive Studio Explorer Gateway card
        ccL.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "sparkles", tk.badgeColors[2],
                "Open 6.400+ Effects & Keycaps Studio", "Jelajahi ribuan efek partikel & splash Keys Café", false, true, "chevron", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the same keycaps studio mode as the background screen's studio row.
                    launchStudioMode(act, "studio_keycaps");
                }
            }));

        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Keyboard Pets"));
        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "pets", tk.badgeColors[3],
                "Interactive touch pets", "Hewan peliharaan mini bereaksi saat jari menyentuh papan ketik", true, false,
                ZBoardPrefsBridge.getBool(act, "petsTouch", true), new ExpressiveWidgets.OnCheckedChange() {
                // The touch-pets flag defaults to true. Like the scene and pet size, a change
                // marks effects dirty rather than the background.
                @Override
                public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                    ZBoardPrefsBridge.putBool(act, "petsTouch", c);
                    LiveKeyboardSync.markFxDirty(act);
                }
            }));
        // Pet size is stored in dp, from 24 to 56 with a default of 34. The " dp" suffix is the
        // label unit shown next to the value.
        ccL.addView(ExpressiveWidgets.buildSliderCard(act, tk, "Pet size", "Ukuran hewan peliharaan di bilah atas keyboard",
                24, 56, ZBoardPrefsBridge.getInt(act, "petSize", 34), " dp", false, true, new ExpressiveWidgets.OnSliderChange() {
                @Override
                public void onChanged(int p, boolean f) {
                    ZBoardPrefsBridge.putInt(act, "petSize", p);
                    LiveKeyboardSync.markFxDirty(act);
                }
            }));

        return root;
    }

    // ========================================================================
    // TOOLBAR ARRANGER SCREEN
    // ========================================================================
    private static View buildToolbarScreen(final Activity act, 
                                           final ExpressiveStyleTokens.PaletteTokens tk,
                                           final Runnable rt) {
        // Out-parameter pattern again. The content column built here also receives the reorder
        // list container further down.
        LinearLayout[] out = new LinearLayout[1];
        View root = ExpressiveSubScreens.wrapScroll(act, tk, "Toolbar", rt, out, true);
        LinearLayout ccL = out[0];
        // Screen density captured once and reused by every re-render to build the rounded row
        // backgrounds.
        final float density = act.getResources().getDisplayMetrics().density;

        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Toolbar appearance & Dynamic Bar"));

        // Stores the chip index, not a name. 0 to 3 follow the order Compact, Pills, Expressive,
        // Minimal, so that label order is part of the saved meaning.
        ccL.addView(ExpressiveSubScreens.buildHorizontalChipCard(act, tk, "Toolbar pill style",
                new String[]{"Compact", "Pills", "Expressive", "Minimal"}, ZBoardPrefsBridge.getInt(act, "barStyle", 0),
                true, false, new ExpressiveWidgets.OnSegmentSelected() {
                @Override
                public void onSelected(int p) {
                    ZBoardPrefsBridge.putInt(act, "barStyle", p);
                }
            }));

        // Side is stored as 0 for Left and 1 for Right.
        ccL.addView(ExpressiveSubScreens.buildHorizontalChipCard(act, tk, "Quick button side",
                new String[]{"Left", "Right"}, ZBoardPrefsBridge.getInt(act, "barSide", 0),
                false, false, new ExpressiveWidgets.OnSegmentSelected() {
                @Override
                public void onSelected(int p) {
                    ZBoardPrefsBridge.putInt(act, "barSide", p);
                }
            }));

        // Dynamic Bar Currency Selector
        final DynamicBarHelper.CurrencyConfig[] curs = DynamicBarHelper.SUPPORTED_CURRENCIES;
        // One label per supported currency, built as code, space, then the symbol in parentheses.
        // A code X with symbol Y becomes "X (Y)".
        String[] curNames = new String[curs.length];
        String activeCode = DynamicBarHelper.getCurrencyConfig(act).code;
        // Starts at 0, so if the active code matches no supported entry, the first currency chip
        // is shown selected even though nothing is saved until a chip is tapped.
        int selectedCurIdx = 0;
        for (int i = 0; i < curs.length; i++) {
            curNames[i] = curs[i].code + " (" + curs[i].symbol + ")";
            if (curs[i].code.equals(activeCode)) selectedCurIdx = i;
        }
        ccL.addView(ExpressiveSubScreens.buildHorizontalChipCard(act, tk, "Dynamic Bar default currency",
                curNames, selectedCurIdx, false, true, new ExpressiveWidgets.OnSegmentSelected() {
                    // The final curs array lets the listener map the tapped chip index back to its
                    // currency code. A toast confirms the stored code.
                    @Override
                    public void onSelected(int p) {
                        DynamicBarHelper.setCurrencyCode(act, curs[p].code);
                        Toast.makeText(act, "Mata uang Dynamic Bar: " + curs[p].code, Toast.LENGTH_SHORT).show();
                    }
                }));

        // Tap-to-reorder arranger area
        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Arrange toolbar buttons (tap ▲ / ▼ to reorder)"));
        
        // The container is added to the column before it is filled. Each re-render replaces only
        // its children, so the list stays between the section label and the reset row.
        final LinearLayout toolbarItemsContainer = new LinearLayout(act);
        toolbarItemsContainer.setOrientation(LinearLayout.VERTICAL);
        ccL.addView(toolbarItemsContainer);

        // Load current toolbar order list
        SharedPreferences sp = act.getSharedPreferences("zboard_prefs", Context.MODE_PRIVATE);
        // The order is stored as comma-separated item ids, read as the keyboard reads it:
        // keyboard_prefs/barItems first, then zboard_prefs, then the keyboard's default.
        String currentOrderCSV = act.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE).getString("barItems", "");
        // A value that is only whitespace counts as empty here, so it falls back to the
        // zboard_prefs order and then to DEFAULT_TOOLBAR.
        if (currentOrderCSV.trim().isEmpty()) currentOrderCSV = sp.getString("custom_toolbar_order",
                ToolbarArrangeHelper.DEFAULT_TOOLBAR);
        
        // Parses the CSV by trimming each id, skipping blanks and dropping repeats while keeping
        // the first. With ids a and b, the string "a, b,,a" gives [a, b].
        final List<String> orderList = new ArrayList<>();
        for (String item : currentOrderCSV.split(",")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty() && !orderList.contains(trimmed)) orderList.add(trimmed);
        }
        // If parsing left nothing, for example for the string ",", the default order is split and
        // used without trimming.
        if (orderList.isEmpty()) {
            orderList.addAll(Arrays.asList(ToolbarArrangeHelper.DEFAULT_TOOLBAR.split(",")));
        }

        // One-element Runnable array so the render runnable can reach itself from the click
        // handlers it creates. A local variable cannot refer to itself in its own initializer.
        final Runnable[] reRenderCallback = new Runnable[1];
        reRenderCallback[0] = new Runnable() {
            @Override
            public void run() {
                // Every render clears all rows and rebuilds them from orderList. The index each
                // handler captures therefore always matches the list as it was when that row was
                // drawn.
                toolbarItemsContainer.removeAllViews();
                for (int i = 0; i < orderList.size(); i++) {
                    final String currentItem = orderList.get(i);
                    // Final copy of the loop index so the anonymous up and down listeners can
                    // capture it.
                    final int idx = i;

                    LinearLayout itemRow = new LinearLayout(act);
                    itemRow.setOrientation(LinearLayout.HORIZONTAL);
                    itemRow.setGravity(Gravity.CENTER_VERTICAL);
                    // The first row gets a rounded top and the last a rounded bottom through the
                    // two flags. A one-item list passes true for both.
                    itemRow.setBackground(ExpressiveStyleTokens.createSegmentedCardBg(tk.cardSurface, idx == 0, idx == orderList.size() - 1, density));
                    
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full-width rows with content
                    // height, 2 dp apart.
                    LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(-1, -2);
                    rparams.setMargins(0, 0, 0, dp(act, 2));
                    itemRow.setLayoutParams(rparams);
                    itemRow.setPadding(dp(act, 14), dp(act, 11), dp(act, 12), dp(act, 11));

                    TextView indexText = new TextView(act);
                    // The badge shows the 1-based position, so the first row reads 1.
                    indexText.setText(String.valueOf(i + 1));
                    indexText.setTextColor(tk.accentPillText);
                    indexText.setTextSize(12);
                    ExpressiveWidgets.applyRoundedFontWeight(act, indexText, 700);
                    indexText.setGravity(Gravity.CENTER);
                    indexText.setBackground(new ExpressiveStyleTokens.ScallopedShapeDrawable(4, tk.accentPillBg, 0));
                    LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(dp(act, 26), dp(act, 26));
                    iparams.setMargins(0, 0, dp(act, 12), 0);
                    indexText.setLayoutParams(iparams);
                    itemRow.addView(indexText);

                    TextView nameText = new TextView(act);
                    // The visible name comes from getBarTitle for the stored id. The id itself is
                    // what gets saved.
                    nameText.setText(ToolbarArrangeHelper.getBarTitle(currentItem));
                    nameText.setTextColor(tk.textPrimary);
                    nameText.setTextSize(14.5f);
                    ExpressiveWidgets.applyRoundedFontWeight(act, nameText, 620);
                    // Zero width with weight 1 lets the name take all remaining space and pushes
                    // the arrow buttons to the right edge.
                    nameText.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                    itemRow.addView(nameText);

                    // The first row has no up button, so idx - 1 below is never negative.
                    if (idx > 0) {
                        TextView upBtn = ExpressiveSubScreens.makePillAction(act, tk.cardSurfaceAlt, tk.textPrimary, "▲");
                        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
                        bp.setMargins(0, 0, dp(act, 6), 0);
                        upBtn.setLayoutParams(bp);
                        upBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Moves the item one place up by removing it and reinserting it
                                // before its neighbour. With [A, B, C], tapping ▲ on C (idx 2)
                                // gives [A, C, B]. The list is then saved, the keyboard UI marked
                                // dirty, and the rows redrawn with new indexes.
                                String item = orderList.remove(idx);
                                orderList.add(idx - 1, item);
                                ToolbarArrangeHelper.saveToolbar(act, orderList);
                                LiveKeyboardSync.markUiDirty(act);
                                reRenderCallback[0].run();
                            }
                        });
                        itemRow.addView(upBtn);
                    }

                    // The last row has no down button, so idx + 1 below never passes the end of
                    // the list.
                    if (idx < orderList.size() - 1) {
                        TextView downBtn = ExpressiveSubScreens.makePillAction(act, tk.cardSurfaceAlt, tk.textPrimary, "▼");
                        downBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Mirror of the up move. With [A, B, C], tapping ▼ on A (idx 0)
                                // removes A and inserts it at 1, giving [B, A, C].
                                String item = orderList.remove(idx);
                                orderList.add(idx + 1, item);
                                ToolbarArrangeHelper.saveToolbar(act, orderList);
                                LiveKeyboardSync.markUiDirty(act);
                                reRenderCallback[0].run();
                            }
                        });
                        itemRow.addView(downBtn);
                    }
                    toolbarItemsContainer.addView(itemRow);
                }
            }
        };
        // First render. Later renders happen only from the arrow and reset handlers.
        reRenderCallback[0].run();

        // Reset order
        ccL.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "reset", tk.badgeColors[4],
                "Reset default toolbar order", "Kembalikan susunan standar 17 tombol ZBoard", true, true, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets in place with clear and addAll instead of a new list, because the
                    // render runnable and every handler hold this same list object.
                    orderList.clear();
                    orderList.addAll(Arrays.asList(ToolbarArrangeHelper.DEFAULT_TOOLBAR.split(",")));
                    ToolbarArrangeHelper.saveToolbar(act, orderList);
                    LiveKeyboardSync.markUiDirty(act);
                    reRenderCallback[0].run();
                    Toast.makeText(act, "Urutan toolbar dikembalikan ke default", Toast.LENGTH_SHORT).show();
                }
            }));

        return root;
    }

    // ========================================================================
    // LANGUAGES PACK ENGINE SCREEN
    // ========================================================================
    private static View buildLanguagesScreen(final Activity act, 
                                             final ExpressiveStyleTokens.PaletteTokens tk,
                                             final Runnable rt) {
        // Out-parameter pattern for the languages screen.
        LinearLayout[] out = new LinearLayout[1];
        View root = ExpressiveSubScreens.wrapScroll(act, tk, "Languages", rt, out, true);
        LinearLayout ccL = out[0];

        // Each row is a code, a display name and a layout description. The chip card and the
        // switch list both index this table, and both loops below run exactly 10 times, matching
        // its row count.
        final String[][] langs = {
            {"id", "Bahasa Indonesia", "QWERTY Indonesia + Kamus Pintar"},
            {"en", "English", "QWERTY English (US / UK)"},
            {"ms", "Bahasa Melayu", "QWERTY Melayu"},
            {"es", "Español", "QWERTY Español"},
            {"pt", "Português", "QWERTY Português"},
            {"fr", "Français", "AZERTY / QWERTY Français"},
            {"de", "Deutsch", "QWERTZ Deutsch"},
            {"ja", "日本語 (Japanese)", "Romaji / Kana"},
            {"ko", "한국어 (Korean)", "Hangul 2-Set"},
            {"ar", "العربية (Arabic)", "Arabic Layout"}
        };

        // The keyboard's defaults (Prefs.load): English, and a list of en, pt and the primary.
        String primaryLang = ZBoardPrefsBridge.getString(act, "language", "en");
        String activeLangs = ZBoardPrefsBridge.getString(act, "langList", "en,pt," + primaryLang);

        // A LinkedHashSet keeps the stored order and drops repeats. With primary "en", the default
        // "en,pt,en" becomes [en, pt].
        final Set<String> selectedLangs = new LinkedHashSet<>();
        for (String code : activeLangs.split(",")) {
            String clean = code.trim();
            if (!clean.isEmpty()) selectedLangs.add(clean);
        }
        // If the stored list was empty or only commas, the primary language alone keeps the set
        // non-empty.
        if (selectedLangs.isEmpty()) selectedLangs.add(primaryLang);

        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Primary active language"));
        
        String[] primaryLabels = new String[10];
        // Stays 0, the first table row, when the stored primary code is not in the table.
        int primarySelIdx = 0;
        for (int i = 0; i < 10; i++) {
            primaryLabels[i] = langs[i][1];
            if (langs[i][0].equals(primaryLang)) primarySelIdx = i;
        }

        ccL.addView(ExpressiveSubScreens.buildHorizontalChipCard(act, tk, "Active keyboard language", primaryLabels,
                primarySelIdx, true, true, new ExpressiveWidgets.OnSegmentSelected() {
                    // Saves the chosen code as primary and also adds it to the switch set before
                    // saving that set, so the primary is always part of the stored list after a
                    // chip tap.
                    @Override
                    public void onSelected(int p) {
                        String code = langs[p][0];
                        ZBoardPrefsBridge.putString(act, "language", code);
                        selectedLangs.add(code);
                        saveLangList(act, selectedLangs);
                        Toast.makeText(act, "Bahasa utama: " + langs[p][1], Toast.LENGTH_SHORT).show();
                    }
                }));

        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Multi-language switch list"));
        
        for (int i = 0; i < 10; i++) {
            final String langCode = langs[i][0];
            // Badge colours cycle with modulo, so more rows than palette colours reuse colours
            // from the start.
            int badgeColor = tk.badgeColors[i % tk.badgeColors.length];
            String title = langs[i][1];
            String desc = langs[i][2];
            // Only the first row passes true in the first flag and only the last row (index 9) in
            // the second. The other screens use the same pattern for the first and last row of a
            // group.
            boolean hasChev = (i == 0);
            boolean isArabic = (i == 9);

            ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "languages", badgeColor,
                    title, desc, hasChev, isArabic, selectedLangs.contains(langCode), new ExpressiveWidgets.OnCheckedChange() {
                        // Checking adds the code. Unchecking removes it only while more than one
                        // code remains, so the stored list never becomes empty. The set is saved
                        // in both cases.
                        @Override
                        public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                            if (c) {
                                selectedLangs.add(langCode);
                            } else {
                                if (selectedLangs.size() > 1) selectedLangs.remove(langCode);
                            }
                            saveLangList(act, selectedLangs);
                        }
                    }));
        }

        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Offline suggestion dictionary"));
        ccL.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "update", tk.badgeColors[0],
                "Download offline dictionary pack", "Unduh kamus saran kata untuk bahasa aktif sekarang", true, true, "chevron", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The primary language is read at tap time, so a chip change made on this
                    // screen is the one downloaded.
                    final String lang = ZBoardPrefsBridge.getString(act, "language", "en");
                    Toast.makeText(act, "Mengunduh kamus offline (" + lang + ")...", Toast.LENGTH_SHORT).show();
                    // The download runs on a worker thread. Only the result toast and the
                    // dictionary reload go back to the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean success = false;
                            try {
                                // The downloader is looked up by reflection, so a missing class only means "not available"
                                Class<?> downloaderClass = Class.forName("com.example.materialkeyboard.DictionaryDownloader");
                                java.lang.reflect.Field instanceF = downloaderClass.getDeclaredField("INSTANCE");
                                Object instance = instanceF.get(null);
                                java.lang.reflect.Method downloadMethod = downloaderClass.getMethod("download", Context.class, String.class);
                                Object result = downloadMethod.invoke(instance, act, lang);
                                // Only a Boolean true counts as success. Any other return value,
                                // including null, leaves success false.
                                if (result instanceof Boolean && (Boolean) result) {
                                    success = true;
                                }
                            } catch (Throwable t) {
                                success = false;
                            }
                            final boolean finalSuccess = success;
                            // Posts to the main looper because the toast and the keyboard service
                            // call must not run on the worker thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Reloads the dictionary only when the download succeeded and
                                    // a keyboard service instance currently exists. The toast
                                    // appears either way.
                                    KeyboardService ks = KeyboardService.getInstance();
                                    if (finalSuccess && ks != null) ks.reloadOpenDictionary();
                                    Toast.makeText(act, finalSuccess ? "Kamus offline siap digunakan!" : "Kamus bawaan ZBoard sudah aktif.", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }).start();
                }
            }));

        return root;
    }

    /**
     * Joins the set in iteration order with bare commas and no spaces, so {en, pt, id} is saved as
     * "en,pt,id" and an empty set as "". The languages screen parses this format again when it is
     * next built.
     */
    private static void saveLangList(Context ctx, Set<String> langs) {
        StringBuilder sb = new StringBuilder();
        for (String l : langs) {
            if (sb.length() > 0) sb.append(",");
            sb.append(l);
        }
        ZBoardPrefsBridge.putString(ctx, "langList", sb.toString());
    }

    // ========================================================================
    // CLIPBOARD & GIF SCREEN
    // ========================================================================
    private static View buildClipboardScreen(final Activity act, 
                                             final ExpressiveStyleTokens.PaletteTokens tk,
                                             final Runnable rt) {
        LinearLayout[] out = new LinearLayout[1];
        // Out-parameter pattern. This screen passes false as the last argument, as the updates,
        // feedback and about screens do.
        View root = ExpressiveSubScreens.wrapScroll(act, tk, "Clipboard & GIF", rt, out, false);
        LinearLayout ccL = out[0];

        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Clipboard engine"));
        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "clipboard", tk.badgeColors[0],
                "Enable clipboard history", "Simpan otomatis teks, gambar & klip yang Anda salin", true, false,
                ZBoardPrefsBridge.getBool(act, "clipboardEnabled", true), new ExpressiveWidgets.OnCheckedChange() {
                // The history flag defaults to true and is saved through the bridge.
                @Override
                public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                    ZBoardPrefsBridge.putBool(act, "clipboardEnabled", c);
                }
            }));

        // The screenshot option lives in its own prefs file rather than going through
        // ZBoardPrefsBridge. Its default is true.
        final SharedPreferences sp = act.getSharedPreferences("zboard_feature_prefs", Context.MODE_PRIVATE);
        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "image", tk.badgeColors[1],
                "Auto-save screenshots to clipboard", "Tambahkan tangkapan layar terbaru ke papan klip otomatis", false, false,
                sp.getBoolean("screenshot_to_clip", true), new ExpressiveWidgets.OnCheckedChange() {
                @Override
                public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                    // apply() writes asynchronously. The value is already in the in-memory prefs
                    // when this returns.
                    sp.edit().putBoolean("screenshot_to_clip", c).apply();
                }
            }));

        ccL.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "trash", tk.badgeColors[2],
                "Clear unpinned clipboard history", "Bersihkan riwayat salinan sementara tanpa menghapus item tersemat", false, true, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes every unpinned entry from the clipboard history; pinned items stay.
                    ClipboardStore.Companion.get(act).clear();
                    Toast.makeText(act, "Riwayat papan klip dibersihkan", Toast.LENGTH_SHORT).show();
                }
            }));

        return root;
    }

    // ========================================================================
    // SHORTCUTS & SUGGESTIONS SCREEN
    // ========================================================================
    private static View buildShortcutsSuggestionsScreen(final Activity act, 
                                                        final ExpressiveStyleTokens.PaletteTokens tk,
                                                        final Runnable rt) {
        // Out-parameter pattern for the combined shortcuts and suggestions screen.
        LinearLayout[] out = new LinearLayout[1];
        View root = ExpressiveSubScreens.wrapScroll(act, tk, "Shortcuts & suggestions", rt, out, true);
        LinearLayout ccL = out[0];
        float density = act.getResources().getDisplayMetrics().density;

        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Typing & smart suggestions"));
        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "suggestions", tk.badgeColors[0],
                "Word suggestions strip", "Tampilkan 3 saran kata pintar gaya Gboard di atas keyboard", true, false,
                ZBoardPrefsBridge.getBool(act, "suggestions", true), new ExpressiveWidgets.OnCheckedChange() {
                @Override
                public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                    ZBoardPrefsBridge.putBool(act, "suggestions", c);
                }
            }));
        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "sparkles", tk.badgeColors[1],
                "Next-word prediction", "Prediksi kata berikutnya otomatis berdasarkan kalimat Anda", false, false,
                ZBoardPrefsBridge.getBool(act, "nextWord", true), new ExpressiveWidgets.OnCheckedChange() {
                @Override
                public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                    ZBoardPrefsBridge.putBool(act, "nextWord", c);
                }
            }));
        // Auto-correction is stored under "autoCorrectV2" and defaults to false, unlike the other
        // typing switches here, which default to true.
        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "check", tk.badgeColors[2],
                "Auto-correction", "Koreksi otomatis typo saat menekan spasi", false, false,
                ZBoardPrefsBridge.getBool(act, "autoCorrectV2", false), new ExpressiveWidgets.OnCheckedChange() {
                @Override
                public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                    ZBoardPrefsBridge.putBool(act, "autoCorrectV2", c);
                }
            }));
        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "font", tk.badgeColors[3],
                "Auto-capitalization", "Huruf kapital otomatis di awal kalimat", false, false,
                ZBoardPrefsBridge.getBool(act, "autoCaps", true), new ExpressiveWidgets.OnCheckedChange() {
                @Override
                public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                    ZBoardPrefsBridge.putBool(act, "autoCaps", c);
                }
            }));

        // The calculator flag is read and written through InlineCalculatorHelper rather than a
        // prefs key named on this screen.
        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "calc", tk.badgeColors[4],
                "Inline math calculator (e.g. 25*4=)", "Hitung otomatis rumus matematika langsung di kolom ketik", false, true,
                InlineCalculatorHelper.isEnabled(act), new ExpressiveWidgets.OnCheckedChange() {
                @Override
                public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                    InlineCalculatorHelper.setEnabled(act, c);
                }
            }));

        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Auto-Text shortcuts"));

        final LinearLayout scListContainer = new LinearLayout(act);
        scListContainer.setOrientation(LinearLayout.VERTICAL);
        ccL.addView(scListContainer);

        // Self-referencing render runnable, as on the toolbar screen. It is also passed to the
        // dialog as its callback, so saving or deleting a shortcut redraws the list.
        final Runnable[] reRenderSc = new Runnable[1];
        reRenderSc[0] = new Runnable() {
            @Override
            public void run() {
                scListContainer.removeAllViews();
                // The list is re-read from ShortcutStore on every render. An empty list shows a
                // single placeholder row whose null listener makes it inert.
                List<ShortcutStore.Item> items = ShortcutStore.getAll(act);
                if (items.isEmpty()) {
                    scListContainer.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "shortcut", tk.badgeColors[0],
                            "No Auto-Text shortcuts yet", "Ketuk tombol + di bawah untuk menambah pintasan cepat (misal: /rek -> No. Rekening)", true, true, null, null));
                } else {
                    for (int i = 0; i < items.size(); i++) {
                        final ShortcutStore.Item item = items.get(i);
                        int colorIdx = i % tk.badgeColors.length;
                        // The trigger is the row title and the expanded text its subtitle. The
                        // first and last flags round the group's ends.
                        scListContainer.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "shortcut", tk.badgeColors[colorIdx],
                                item.shortcut, item.expanded, i == 0, i == items.size() - 1, "edit", new View.OnClickListener() {
                                    // Opens the dialog in edit mode for the tapped item.
                                    @Override
                                    public void onClick(View v) {
                                        showShortcutDialog(act, tk, item, reRenderSc[0]);
                                    }
                                }));
                    }
                }
            }
        };
        // Initial render of the list.
        reRenderSc[0].run();

        TextView addShortcutBtn = ExpressiveSubScreens.makePillAction(act, tk.accentPillBg, tk.accentPillText, "+ Add Auto-Text Shortcut");
        LinearLayout.LayoutParams pbp = new LinearLayout.LayoutParams(-1, -2);
        pbp.setMargins(0, dp(act, 10), 0, 0);
        addShortcutBtn.setLayoutParams(pbp);
        // Plays the spring tap animation, then opens the dialog with no existing item, which puts
        // it in create mode.
        addShortcutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpressiveStyleTokens.animateSpringTap(v);
                showShortcutDialog(act, tk, null, reRenderSc[0]);
            }
        });
        ccL.addView(addShortcutBtn);

        return root;
    }

    /**
     * Builds and shows a two-field dialog for one Auto-Text shortcut. A null existing item means
     * create; otherwise the fields are prefilled and a Delete button is added. After a save or
     * delete the dialog closes and the callback runs if it is not null.
     */
    static void showShortcutDialog(final Activity act, 
                                   final ExpressiveStyleTokens.PaletteTokens tk,
                                   final ShortcutStore.Item existing,
                                   final Runnable callback) {
        float density = act.getResources().getDisplayMetrics().density;
        LinearLayout pop = new LinearLayout(act);
        pop.setOrientation(LinearLayout.VERTICAL);
        pop.setBackground(ExpressiveStyleTokens.createPillBg(tk.cardSurface, 26, density));
        pop.setPadding(dp(act, 20), dp(act, 18), dp(act, 20), dp(act, 16));

        TextView t = new TextView(act);
        // The title text is chosen by mode only. Both modes use the same field and button layout.
        t.setText(existing == null ? "New Auto-Text Shortcut" : "Edit Auto-Text Shortcut");
        t.setTextColor(tk.textPrimary);
        t.setTextSize(17.5f);
        ExpressiveWidgets.applyRoundedFontWeight(act, t, 700);
        t.setPadding(0, 0, 0, dp(act, 12));
        pop.addView(t);

        final EditText keyIn = new EditText(act);
        keyIn.setHint("Trigger (e.g. /alamat)");
        keyIn.setHintTextColor(tk.textSecondary);
        keyIn.setTextColor(tk.textPrimary);
        keyIn.setText(existing != null ? existing.shortcut : "");
        // The trigger is forced to one line. The expanded text has no such limit and may span
        // several lines.
        keyIn.setSingleLine(true);
        ExpressiveWidgets.applyRoundedFont(act, keyIn, false);
        keyIn.setBackground(ExpressiveStyleTokens.createPillBg(tk.cardSurfaceAlt, 16, density));
        keyIn.setPadding(dp(act, 14), dp(act, 10), dp(act, 14), dp(act, 10));
        pop.addView(keyIn);

        final EditText valIn = new EditText(act);
        valIn.setHint("Expanded text...");
        valIn.setHintTextColor(tk.textSecondary);
        valIn.setTextColor(tk.textPrimary);
        valIn.setText(existing != null ? existing.expanded : "");
        ExpressiveWidgets.applyRoundedFont(act, valIn, false);
        valIn.setBackground(ExpressiveStyleTokens.createPillBg(tk.cardSurfaceAlt, 16, density));
        valIn.setPadding(dp(act, 14), dp(act, 10), dp(act, 14), dp(act, 10));
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(-1, -2);
        vp.setMargins(0, dp(act, 10), 0, dp(act, 14));
        valIn.setLayoutParams(vp);
        pop.addView(valIn);

        // The dialog is created before the buttons are built so their handlers can capture dlg and
        // dismiss it.
        final AlertDialog dlg = new AlertDialog.Builder(act).setView(pop).create();
        // A transparent window background lets only the rounded pop background show.
        if (dlg.getWindow() != null) dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        LinearLayout btnRow = new LinearLayout(act);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.END);

        // Delete appears only in edit mode. It removes the entry by the trigger the dialog opened
        // with, not by any text typed since.
        if (existing != null) {
            TextView delBtn = ExpressiveSubScreens.makePillAction(act, 0xFF5A2328, 0xFFFFD6D6, "Delete");
            LinearLayout.LayoutParams delp = new LinearLayout.LayoutParams(-2, -2);
            delp.setMargins(0, 0, dp(act, 8), 0);
            delBtn.setLayoutParams(delp);
            delBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShortcutStore.delete(act, existing.shortcut);
                    dlg.dismiss();
                    if (callback != null) callback.run();
                }
            });
            btnRow.addView(delBtn);
        }

        TextView saveBtn = ExpressiveSubScreens.makePillAction(act, tk.accentPillBg, tk.accentPillText, "Save");
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed, and both must be non-empty. Otherwise a toast is shown
                // and the dialog stays open.
                String key = keyIn.getText().toString().trim();
                String val = valIn.getText().toString().trim();
                if (key.isEmpty() || val.isEmpty()) {
                    Toast.makeText(act, "Isi trigger dan teks ekspansi terlebih dahulu", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Update passes the original trigger along with the new one, so the store can
                // locate the entry even when the trigger was edited.
                if (existing != null) {
                    ShortcutStore.update(act, existing.shortcut, key, val);
                } else {
                    ShortcutStore.add(act, key, val);
                }
                // Dismisses before the callback so the list redraw happens behind a closed dialog.
                dlg.dismiss();
                if (callback != null) callback.run();
            }
        });
        btnRow.addView(saveBtn);
        pop.addView(btnRow);

        // Shown only after the button row has been added, so the dialog opens with every control
        // in place.
        dlg.show();
    }

    // ========================================================================
    // LIVE TRANSLATOR SCREEN
    // ========================================================================
    private static View buildTranslatorScreen(final Activity act, 
                                              final ExpressiveStyleTokens.PaletteTokens tk,
                                              final Runnable rt) {
        // All four translator settings live in the "translator_prefs" file under the keys source,
        // target, delayMs and wifiOnly.
        final SharedPreferences sp = act.getSharedPreferences("translator_prefs", Context.MODE_PRIVATE);
        LinearLayout[] out = new LinearLayout[1];
        View root = ExpressiveSubScreens.wrapScroll(act, tk, "Live translator", rt, out, true);
        LinearLayout ccL = out[0];

        // Parallel arrays: codes[i] goes with srcLabels[i], and tCodes[i] with tLabels[i]. Only
        // the source list starts with "auto", so the two lists are offset by one and must stay
        // aligned separately.
        final String[] codes = {"auto", "id", "en", "ja", "ko", "zh", "ar", "es", "fr", "de", "pt", "ru"};
        final String[] srcLabels = {"Auto", "Indonesian", "English", "Japanese", "Korean", "Chinese", "Arabic", "Spanish", "French", "German", "Portuguese", "Russian"};
        final String[] tCodes = {"en", "id", "ja", "ko", "zh", "ar", "es", "fr", "de", "pt", "ru"};
        final String[] tLabels = {"English", "Indonesian", "Japanese", "Korean", "Chinese", "Arabic", "Spanish", "French", "German", "Portuguese", "Russian"};

        String activeSrc = sp.getString("source", "auto");
        String activeTgt = sp.getString("target", "en");

        // An unknown stored code leaves index 0, so the chips show Auto or English respectively.
        int selSrc = 0;
        for (int i = 0; i < codes.length; i++) if (codes[i].equals(activeSrc)) selSrc = i;
        int selTgt = 0;
        for (int i = 0; i < tCodes.length; i++) if (tCodes[i].equals(activeTgt)) selTgt = i;

        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Translation pair"));
        ccL.addView(ExpressiveSubScreens.buildHorizontalChipCard(act, tk, "Source language", srcLabels, selSrc, true, false,
                new ExpressiveWidgets.OnSegmentSelected() {
                // Maps the chosen chip back to its source code and saves it.
                @Override
                public void onSelected(int p) {
                    sp.edit().putString("source", codes[p]).apply();
                }
            }));

        ccL.addView(ExpressiveSubScreens.buildHorizontalChipCard(act, tk, "Target language", tLabels, selTgt, false, true,
                new ExpressiveWidgets.OnSegmentSelected() {
                @Override
                public void onSelected(int p) {
                    sp.edit().putString("target", tCodes[p]).apply();
                }
            }));

        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Behavior & network"));
        // The debounce delay runs from 150 to 1500 ms with 450 as the default. It is stored as the
        // raw slider integer.
        ccL.addView(ExpressiveWidgets.buildSliderCard(act, tk, "Auto-translate debounce delay", "Jeda sebelum menerjemahkan kalimat secara otomatis",
                150, 1500, sp.getInt("delayMs", 450), " ms", true, false, new ExpressiveWidgets.OnSliderChange() {
                @Override
                public void onChanged(int p, boolean f) {
                    sp.edit().putInt("delayMs", p).apply();
                }
            }));

        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "wifi", tk.badgeColors[2],
                "Wi-Fi only mode", "Hanya terjemahkan otomatis saat terhubung ke Wi-Fi", false, false,
                sp.getBoolean("wifiOnly", false), new ExpressiveWidgets.OnCheckedChange() {
                @Override
                public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                    sp.edit().putBoolean("wifiOnly", c).apply();
                }
            }));

        ccL.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "reset", tk.badgeColors[3],
                "Reset translator preferences", "Kembalikan bahasa sumber/target ke default", false, true, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // clear() removes all four keys, so later reads fall back to auto, en, 450 and
                    // false. The chips and slider already on screen are not redrawn by this
                    // handler.
                    sp.edit().clear().apply();
                    Toast.makeText(act, "Pengaturan penerjemah direset", Toast.LENGTH_SHORT).show();
                }
            }));

        return root;
    }

    // ========================================================================
    // VIBRATION & SOUND SCREEN
    // ========================================================================
    private static View buildFeedbackScreen(final Activity act, 
                                            final ExpressiveStyleTokens.PaletteTokens tk,
                                            final Runnable rt) {
        // Out-parameter pattern for the vibration and sound screen.
        LinearLayout[] out = new LinearLayout[1];
        View root = ExpressiveSubScreens.wrapScroll(act, tk, "Vibration & sound", rt, out, true);
        LinearLayout ccL = out[0];

        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Haptic vibration"));
        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "feedback", tk.badgeColors[0],
                "Vibrate on keypress", "Aktifkan umpan balik getaran haptik saat mengetik", true, false,
                ZBoardPrefsBridge.getBool(act, "vibrate", true), new ExpressiveWidgets.OnCheckedChange() {
                @Override
                public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                    ZBoardPrefsBridge.putBool(act, "vibrate", c);
                }
            }));
        // Strength runs from 5 to 100, so the saved value is never 0. The default is 50.
        ccL.addView(ExpressiveWidgets.buildSliderCard(act, tk, "Vibration strength", "Kekuatan getaran haptik",
                5, 100, ZBoardPrefsBridge.getInt(act, "vibrateStrength", 50), "%", false, false, new ExpressiveWidgets.OnSliderChange() {
                @Override
                public void onChanged(int p, boolean f) {
                    ZBoardPrefsBridge.putInt(act, "vibrateStrength", p);
                }
            }));
        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "keyboard", tk.badgeColors[1],
                "Vibrate on spacebar cursor slide", "Getar ringan tiap geser karakter lewat spasi", false, true,
                ZBoardPrefsBridge.getBool(act, "vibrateOnSpace", true), new ExpressiveWidgets.OnCheckedChange() {
                @Override
                public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                    ZBoardPrefsBridge.putBool(act, "vibrateOnSpace", c);
                }
            }));

        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Keypress sound & profiles (tap to preview)"));
        // Sound on keypress defaults to false, unlike vibration, which defaults to true.
        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "sound", tk.badgeColors[2],
                "Sound on keypress", "Putar efek suara mekanikal / halus tiap mengetik", true, false,
                ZBoardPrefsBridge.getBool(act, "sound", false), new ExpressiveWidgets.OnCheckedChange() {
                @Override
                public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                    ZBoardPrefsBridge.putBool(act, "sound", c);
                }
            }));

        // The chips are the keyboard's own sound packs, so the stored index plays the pack shown.
        ccL.addView(ExpressiveSubScreens.buildHorizontalChipCard(act, tk, "Sound profile", 
                SoundBank.Companion.getNAMES().toArray(new String[0]),
                ZBoardPrefsBridge.getInt(act, "soundType", 0), false, false, new ExpressiveWidgets.OnSegmentSelected() {
                // Saves the chosen profile first, then reads the saved sound settings and plays a
                // preview of that profile straight away.
                @Override
                public void onSelected(int p) {
                    ZBoardPrefsBridge.putInt(act, "soundType", p);
                    // The preview uses the saved volume and pitch. Volume 70 plays at 0.7. The
                    // pitch is a percentage as the keyboard reads it: 100 plays at 1.0, 150 at 1.5.
                    float vol = ZBoardPrefsBridge.getInt(act, "soundVolume", 50) / 100f;
                    float pitch = ZBoardPrefsBridge.getInt(act, "soundPitch", 100) / 100f;
                    // The humanize flag is passed to the preview too, defaulting to true as the
                    // switch below does.
                    boolean humanize = ZBoardPrefsBridge.getBool(act, "soundHumanize", true);
                    ZBoardPrefsBridge.playSoundPreview(act, p, vol, pitch, humanize);
                }
            }));

        // The volume and pitch sliders only save their values. The next profile tap's preview uses
        // them.
        ccL.addView(ExpressiveWidgets.buildSliderCard(act, tk, "Sound volume", "Volume efek suara keyboard",
                0, 100, ZBoardPrefsBridge.getInt(act, "soundVolume", 50), "%", false, false, new ExpressiveWidgets.OnSliderChange() {
                @Override
                public void onChanged(int p, boolean f) {
                    ZBoardPrefsBridge.putInt(act, "soundVolume", p);
                }
            }));
        ccL.addView(ExpressiveWidgets.buildSliderCard(act, tk, "Sound pitch", "Nada tinggi/rendah efek suara",
                50, 200, ZBoardPrefsBridge.getInt(act, "soundPitch", 100), "%", false, false, new ExpressiveWidgets.OnSliderChange() {
                @Override
                public void onChanged(int p, boolean f) {
                    ZBoardPrefsBridge.putInt(act, "soundPitch", p);
                }
            }));
        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "sparkles", tk.badgeColors[3],
                "Humanize sound variation", "Variasi nada mikro alami agar tidak monoton", false, true,
                ZBoardPrefsBridge.getBool(act, "soundHumanize", true), new ExpressiveWidgets.OnCheckedChange() {
                @Override
                public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                    ZBoardPrefsBridge.putBool(act, "soundHumanize", c);
                }
            }));

        // Custom Keycap SFX Audio Cropping Structure
        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Custom SFX audio & 3D Keycaps"));
        
        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "sound", tk.badgeColors[4],
                "Enable Custom Keycap SFX", "Gunakan file audio kustom dari HP Anda untuk suara tombol", true, false,
                CustomKeycapSfxManager.isEnabled(act), new ExpressiveWidgets.OnCheckedChange() {
                // Saves the custom SFX flag and marks SFX dirty. The reset row below uses the same
                // mark.
                @Override
                public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                    CustomKeycapSfxManager.setEnabled(act, c);
                    LiveKeyboardSync.markSfxDirty(act);
                }
            }));

        // The active slot count is read once when the screen is built. It is not updated until the
        // screen is built again.
        ccL.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "mic", tk.badgeColors[0],
                "Upload & Crop Custom SFX Audio", "Pilih audio MP3/WAV dari HP & atur potong maksimal 1,5 detik (" + CustomKeycapSfxManager.countCustomSlots(act) + " slot aktif)", false, false, "chevron", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchStudioMode(act, "studio_pick_audio");
                }
            }));

        ccL.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "shapes", tk.badgeColors[1],
                "3D Keycaps & Effects Studio", "Atur keycap 3D, warna & efek ketikan kustom", false, false, "chevron", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchStudioMode(act, "studio_keycaps");
                }
            }));

        ccL.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "reset", tk.badgeColors[2],
                "Reset Custom SFX Audio to Default", "Hapus semua file suara tombol kustom dan kembali ke bawaan", false, true, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes null as the second argument and then marks SFX dirty so the keyboard
                    // reloads its sounds.
                    CustomKeycapSfxManager.resetToDefault(act, null);
                    LiveKeyboardSync.markSfxDirty(act);
                    Toast.makeText(act, "Audio SFX keycap dikembalikan ke default", Toast.LENGTH_SHORT).show();
                }
            }));
        // Adds further rows to the same column after the reset row, so they appear at the end of
        // this screen.
        CustomSfxAndKeycapsBuilder.buildFeedbackExtras(act, ccL);

        return root;
    }

    // ========================================================================
    // CLOUD SYSTEM UPDATES SCREEN
    // ========================================================================
    private static View buildCloudUpdateScreen(final Activity act, 
                                               final ExpressiveStyleTokens.PaletteTokens tk,
                                               final Runnable rt) {
        // Silently purge any previously downloaded APK updates that are now obsolete
        AppUpdateInstallerHelper.autoCleanDownloadedUpdates(act);

        // Out-parameter pattern for the updates screen.
        LinearLayout[] out = new LinearLayout[1];
        View root = ExpressiveSubScreens.wrapScroll(act, tk, "Cloud Updates", rt, out, false);
        LinearLayout ccL = out[0];
        float density = act.getResources().getDisplayMetrics().density;

        // The installed version code and name are read once. They fill the header and the
        // up-to-date message.
        final long curCode = AppUpdateInstallerHelper.getCurrentVersionCode(act);
        final String curName = AppUpdateInstallerHelper.getCurrentVersionName(act);

        // Dynamic Update Status Container
        LinearLayout statusCard = new LinearLayout(act);
        statusCard.setOrientation(LinearLayout.VERTICAL);
        statusCard.setBackground(ExpressiveStyleTokens.createSegmentedCardBg(tk.cardSurface, true, true, density));
        statusCard.setPadding(dp(act, 18), dp(act, 18), dp(act, 18), dp(act, 18));

        TextView version = new TextView(act);
        version.setText("Terpasang Saat Ini: ZBoard v" + curName + " (Kode " + curCode + ")");
        version.setTextColor(tk.textPrimary);
        version.setTextSize(17.5f);
        ExpressiveWidgets.applyRoundedFontWeight(act, version, 700);
        statusCard.addView(version);

        // Placeholder status text. fetchUpdates replaces the title and detail when its result
        // arrives.
        final TextView statusTitle = new TextView(act);
        statusTitle.setText("Memeriksa rilis terbaru...");
        statusTitle.setTextColor(tk.accentPillBg);
        statusTitle.setTextSize(14);
        ExpressiveWidgets.applyRoundedFontWeight(act, statusTitle, 620);
        statusTitle.setPadding(0, dp(act, 6), 0, dp(act, 4));
        statusCard.addView(statusTitle);

        final TextView statusDetail = new TextView(act);
        statusDetail.setText("Menghubungi server Super Developer...");
        statusDetail.setTextColor(tk.textSecondary);
        statusDetail.setTextSize(13);
        ExpressiveWidgets.applyRoundedFont(act, statusDetail, false);
        statusDetail.setPadding(0, dp(act, 4), 0, dp(act, 12));
        statusCard.addView(statusDetail);

        // A horizontal bar, hidden until a download starts. Its max of 100 matches the percentage
        // computed in the download loop.
        final ProgressBar progressBar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams pbpp = new LinearLayout.LayoutParams(-1, dp(act, 12));
        pbpp.setMargins(0, 0, 0, dp(act, 6));
        progressBar.setLayoutParams(pbpp);
        statusCard.addView(progressBar);

        final TextView progLabel = new TextView(act);
        progLabel.setTextColor(tk.accentPillBg);
        progLabel.setTextSize(12);
        ExpressiveWidgets.applyRoundedFontWeight(act, progLabel, 620);
        progLabel.setPadding(0, 0, 0, dp(act, 10));
        progLabel.setVisibility(View.GONE);
        statusCard.addView(progLabel);

        // One button serves three actions: check, download or install. Its label is changed to
        // match the next one.
        final TextView actionBtn = ExpressiveSubScreens.makePillAction(act, tk.accentPillBg, tk.accentPillText, "Check for Updates");
        statusCard.addView(actionBtn);

        ccL.addView(statusCard);

        // One-element holders shared by the fetch runnable, the click handler and the download
        // thread. The first holds the update from the last successful check; the second holds a
        // downloaded APK whose signer matched.
        final AppUpdate[] currentUpdateHolder = new AppUpdate[]{null};
        final File[] currentApkFileHolder = new File[]{null};

        // Check flow: forceSyncNow runs first. Its callback starts a worker thread that calls
        // checkUpdate and getConfig, then posts to the main thread to render the result.
        final Runnable fetchUpdates = new Runnable() {
            @Override
            public void run() {
                statusDetail.setText("Menghubungi Super Developer Cloud...");
                
                // Fetch cloud-control config first!
                RemoteControlManager.forceSyncNow(act, new Runnable() {
                    @Override
                    public void run() {
                        // Run background update check
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final UpdateResult result = RemoteControlManager.checkUpdate(act);
                                final JSONObject config = RemoteControlManager.getConfig(act);
                                
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The optional "update" node of the config supplies title,
                                        // notes, date and size, each with its own default. For
                                        // example, 5242880 bytes becomes 5.0 MB.
                                        JSONObject uuNode = (config != null) ? config.optJSONObject("update") : null;
                                        final String relTitle = (uuNode != null) ? uuNode.optString("title", "ZBoard Cloud Release") : "ZBoard Cloud Release";
                                        final String relNotes = (uuNode != null) ? uuNode.optString("release_notes", "") : "";
                                        final String relDate = (uuNode != null) ? uuNode.optString("published_at", "") : "";
                                        final long relSize = (uuNode != null) ? uuNode.optLong("apk_size_bytes", 0) : 0;
                                        final double sizeMb = relSize / (1024.0 * 1024.0);

                                        // An Ok result with an update stores it and clears any
                                        // earlier APK, so the next tap downloads this version. The
                                        // size shown comes from the update itself: 7340032 bytes
                                        // prints as 7.0 MB.
                                        if (result instanceof UpdateResult.Ok) {
                                            AppUpdate u = ((UpdateResult.Ok) result).getUpdate();
                                            if (u != null) {
                                                currentUpdateHolder[0] = u;
                                                currentApkFileHolder[0] = null;
                                                double uSizeMb = u.getSizeBytes() / (1024.0 * 1024.0);
                                                // A mandatory update gets a suffix on the title.
                                                // Otherwise the title is unchanged.
                                                statusTitle.setText("🚀 " + relTitle + (u.getMandatory() ? " (WAJIB)" : ""));
                                                statusDetail.setText(String.format(Locale.US,
                                                        "Versi Baru Tersedia: v%s (Kode %d • %.1f MB)%s\n\n%s",
                                                        u.getVersionName(), u.getVersionCode(), uSizeMb,
                                                        (!relDate.isEmpty()) ? " • " + relDate : "", u.getNotes()));
                                                actionBtn.setText("Download & Install v" + u.getVersionName());
                                            } else {
                                                // Up to date — clean up any obsolete APK files for following reloads
                                                currentUpdateHolder[0] = null;
                                                currentApkFileHolder[0] = null;
                                                AppUpdateInstallerHelper.autoCleanDownloadedUpdates(act);
                                                statusTitle.setText("✅ " + relTitle);
                                                statusDetail.setText(String.format(Locale.US,
                                                        "ZBoard Anda sudah versi terbaru (v%s • Kode %d%s).\nFile unduhan lama otomatis dibersihkan.\n\n%s",
                                                        curName, curCode, (sizeMb > 0) ? String.format(Locale.US, " • %.1f MB", sizeMb) : "", relNotes));
                                                actionBtn.setText("Check Again");
                                            }
                                        } else if (result instanceof UpdateResult.Fail) {
                                            statusTitle.setText("⚠️ Gagal Memeriksa Pembaruan");
                                            statusDetail.setText(((UpdateResult.Fail) result).getReason());
                                            actionBtn.setText("Retry");
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                });
            }
        };

        // Order matters. An existing verified APK installs immediately. With no known update, the
        // tap re-runs the check. Only otherwise does a download start.
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpressiveStyleTokens.animateSpringTap(v);
                
                // exists() guards against the file having been removed since the download, in
                // which case the flow falls through to the checks below.
                if (currentApkFileHolder[0] != null && currentApkFileHolder[0].exists()) {
                    AppUpdateInstallerHelper.installApk(act, currentApkFileHolder[0]);
                    return;
                }

                final AppUpdate update = currentUpdateHolder[0];
                if (update == null) {
                    fetchUpdates.run();
                    return;
                }

                // Dynamic APK download with real-time progress bar and percentage
                actionBtn.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                progLabel.setVisibility(View.VISIBLE);
                progLabel.setText("Menghubungkan ke server APK...");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Downloads go to an "updates" folder under the app's private files
                            // directory, which is created if it is missing.
                            File dlDir = new File(act.getFilesDir(), "updates");
                            if (!dlDir.exists()) dlDir.mkdirs();

                            // The file name carries the version code, and any earlier file with
                            // that name is deleted before writing starts.
                            final File targetApk = new File(dlDir, "zboard_update_v" + update.getVersionCode() + ".apk");
                            if (targetApk.exists()) targetApk.delete();

                            URL url = new URL(update.getApkUrl());
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            // Connection and read timeouts of 15 and 30 seconds. A stalled server
                            // raises an exception that the outer catch reports.
                            conn.setConnectTimeout(15000);
                            conn.setReadTimeout(30000);
                            // getContentLengthLong returns -1 when the server sends no length. The
                            // size declared by the update is then used for the percentage.
                            final long totalSize = conn.getContentLengthLong();
                            final long effectiveTotal = totalSize > 0 ? totalSize : update.getSizeBytes();

                            InputStream in = null;
                            FileOutputStream out = null;
                            long downloaded = 0;

                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            try {
                                in = conn.getInputStream();
                                out = new FileOutputStream(targetApk);
                                byte[] buffer = new byte[16384];
                                int read;
                                // Starting at 0 makes the first chunk report at once. Later
                                // reports come at most every 150 ms.
                                long lastReportTime = 0;

                                while ((read = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, read);
                                    downloaded += read;

                                    long now = System.currentTimeMillis();
                                    if (now - lastReportTime >= 150) {
                                        // Percent of bytes received, capped at 100 in case the
                                        // server sends more than the declared size, and 0 when no
                                        // total is known. For example, 3145728 of 10485760 bytes
                                        // gives 30.
                                        final int pct = (effectiveTotal > 0) ? (int) Math.min(100, (downloaded * 100L) / effectiveTotal) : 0;
                                        // Final copies so the posted runnable shows the values
                                        // from this moment rather than later ones.
                                        final long cp = downloaded;
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setProgress(pct);
                                                progLabel.setText(String.format(Locale.US, "Mengunduh: %d%% (%.1f / %.1f MB)", pct, cp / (1024.0 * 1024.0), effectiveTotal / (1024.0 * 1024.0)));
                                            }
                                        });
                                        lastReportTime = now;
                                    }
                                }

                                // The explicit flush and closes let write errors surface as
                                // exceptions. The finally block closes again quietly and
                                // disconnects on every path.
                                out.flush();
                                out.close();
                                in.close();
                            } finally {
                                closeQuietly(out);
                                closeQuietly(in);
                                conn.disconnect();
                            }

                            // A signer mismatch deletes the file and throws into the catch below,
                            // so the APK holder is never set for that file.
                            if (!hasSameSigner(act, targetApk)) {
                                targetApk.delete();
                                throw new Exception("Tanda tangan APK tidak cocok dengan aplikasi terpasang");
                            }

                            // Save pending update meta
                            act.getSharedPreferences(AppUpdateInstallerHelper.PREF_NAME, Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("pending_apk_path", targetApk.getAbsolutePath())
                                    .putLong("pending_apk_version", update.getVersionCode())
                                    .apply();

                            // This is set only after a complete download and a signer match, and
                            // after the path and version code are recorded in
                            // AppUpdateInstallerHelper.PREF_NAME. So the first branch of the button handler
                            // never sees an unverified file.
                            currentApkFileHolder[0] = targetApk;
                            // Final size for the completion label, in MB with one decimal.
                            final long finalSize = downloaded;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // On completion the button is re-enabled with an install label
                                    // and the system installer is started once. Later taps
                                    // reinstall through the first branch of the click handler.
                                    actionBtn.setEnabled(true);
                                    progressBar.setProgress(100);
                                    progLabel.setText(String.format(Locale.US, "100%% Selesai (%.1f MB) — APK otomatis dibersihkan setelah terpasang.", finalSize / (1024.0 * 1024.0)));
                                    actionBtn.setText("Install v" + update.getVersionName() + " Now");
                                    // Auto-launch system installer
                                    AppUpdateInstallerHelper.installApk(act, targetApk);
                                }
                            });
                        } catch (final Exception e) {
                            // Any exception, from network, file or signer check, re-enables the
                            // button and shows the message. The progress bar stays visible at its
                            // last value.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    actionBtn.setEnabled(true);
                                    progLabel.setText("Gagal mengunduh APK: " + e.getMessage());
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        // Autoload update status on open
        fetchUpdates.run();

        return root;
    }

    // ========================================================================
    // USER FEEDBACK & ISSUE REPORT SCREEN (Screenshots & Videos supported)
    // ========================================================================
    public static volatile Uri pendingFeedbackMediaUri = null;
    /**
     * Pending attachment state, kept static so another activity can leave a picked file here. The
     * preview reads these fields, and the delete and successful-send paths reset all four
     * together. volatile makes a write on one thread visible to the others.
     */
    public static volatile File pendingFeedbackMediaFile = null;
    public static volatile String pendingFeedbackMediaMime = "";
    public static volatile String pendingFeedbackMediaName = "";

    private static View buildUserFeedbackScreen(final Activity act, 
                                                final ExpressiveStyleTokens.PaletteTokens tk,
                                                final Runnable rt) {
        // Out-parameter pattern for the feedback screen.
        LinearLayout[] out = new LinearLayout[1];
        View root = ExpressiveSubScreens.wrapScroll(act, tk, "Kritik & Saran", rt, out, false);
        LinearLayout ccL = out[0];
        float density = act.getResources().getDisplayMetrics().density;

        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Kirim Langsung ke Super Developer (via Telegram Bot API)"));

        LinearLayout feedbackCard = new LinearLayout(act);
        feedbackCard.setOrientation(LinearLayout.VERTICAL);
        feedbackCard.setBackground(ExpressiveStyleTokens.createSegmentedCardBg(tk.cardSurface, true, true, density));
        feedbackCard.setPadding(dp(act, 16), dp(act, 16), dp(act, 16), dp(act, 16));

        final String[] feedbackCats = {"Kritik & Saran", "Laporan Bug", "Permintaan Fitur"};
        // Holder for the chosen category index, starting at 0 to match the toggle's initial
        // selection. The send handler maps it back through feedbackCats.
        final int[] selectedCatIdx = {0};
        feedbackCard.addView(ExpressiveWidgets.buildSegmentedPillToggle(act, tk, feedbackCats, 0, new ExpressiveWidgets.OnSegmentSelected() {
            @Override
            public void onSelected(int p) {
                selectedCatIdx[0] = p;
            }
        }));

        final EditText feedbackInput = new EditText(act);
        feedbackInput.setHint("Tulis kritik, saran, atau kendala bug secara detail di sini...");
        feedbackInput.setHintTextColor(tk.textSecondary);
        feedbackInput.setTextColor(tk.textPrimary);
        // At least four lines tall, with text anchored top-left like a message box.
        feedbackInput.setMinLines(4);
        feedbackInput.setGravity(Gravity.TOP | Gravity.START);
        ExpressiveWidgets.applyRoundedFont(act, feedbackInput, false);
        feedbackInput.setBackground(ExpressiveStyleTokens.createPillBg(tk.cardSurfaceAlt, 18, density));
        feedbackInput.setPadding(dp(act, 14), dp(act, 12), dp(act, 14), dp(act, 12));
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-1, -2);
        fp.setMargins(0, dp(act, 12), 0, dp(act, 12));
        feedbackInput.setLayoutParams(fp);
        feedbackCard.addView(feedbackInput);

        // 📸 Screenshot & Video attachment preview panel
        final TextView attachStatus = new TextView(act);
        attachStatus.setTextColor(tk.textSecondary);
        attachStatus.setTextSize(12.5f);
        ExpressiveWidgets.applyRoundedFont(act, attachStatus, false);
        attachStatus.setPadding(dp(act, 2), 0, 0, dp(act, 8));
        feedbackCard.addView(attachStatus);

        final LinearLayout mediaPreviewBox = new LinearLayout(act);
        mediaPreviewBox.setOrientation(LinearLayout.VERTICAL);
        mediaPreviewBox.setBackground(ExpressiveStyleTokens.createPillBg(tk.cardSurfaceAlt, 16, density));
        mediaPreviewBox.setPadding(dp(act, 10), dp(act, 10), dp(act, 10), dp(act, 10));
        LinearLayout.LayoutParams mpp = new LinearLayout.LayoutParams(-1, -2);
        mpp.setMargins(0, 0, 0, dp(act, 10));
        mediaPreviewBox.setLayoutParams(mpp);
        // The preview box stays hidden until updatePreview finds a usable file.
        mediaPreviewBox.setVisibility(View.GONE);

        final ImageView previewImage = new ImageView(act);
        previewImage.setAdjustViewBounds(true);
        // adjustViewBounds with a 240 dp cap keeps the image's aspect ratio without letting a tall
        // screenshot fill the card.
        previewImage.setMaxHeight(dp(act, 240));
        previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewImage.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        previewImage.setVisibility(View.GONE);
        mediaPreviewBox.addView(previewImage);

        final VideoView previewVideo = new VideoView(act);
        previewVideo.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(act, 220)));
        previewVideo.setVisibility(View.GONE);
        mediaPreviewBox.addView(previewVideo);

        LinearLayout playRow = new LinearLayout(act);
        playRow.setOrientation(LinearLayout.HORIZONTAL);
        playRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams prp = new LinearLayout.LayoutParams(-1, -2);
        prp.setMargins(0, dp(act, 8), 0, 0);
        playRow.setLayoutParams(prp);

        final TextView btnPlayVideo = ExpressiveSubScreens.makePillAction(act, tk.accentPillBg, tk.accentPillText, "▶ Putar Video");
        LinearLayout.LayoutParams pbp = new LinearLayout.LayoutParams(0, -2, 1.0f);
        pbp.setMargins(0, 0, dp(act, 8), 0);
        btnPlayVideo.setLayoutParams(pbp);
        btnPlayVideo.setVisibility(View.GONE);
        playRow.addView(btnPlayVideo);

        TextView btnDeleteMedia = ExpressiveSubScreens.makePillAction(act, tk.cardSurface, tk.textPrimary, "✕ Hapus");
        btnDeleteMedia.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        playRow.addView(btnDeleteMedia);

        mediaPreviewBox.addView(playRow);
        feedbackCard.addView(mediaPreviewBox);

        // Calculate and update attachment preview panel
        final Runnable updatePreview = new Runnable() {
            @Override
            public void run() {
                // The static is read once into a local, so every check below looks at the same
                // file even if the field changes meanwhile.
                File f = pendingFeedbackMediaFile;
                // Only an existing, non-empty file counts as an attachment. Anything else takes
                // the "nothing attached" branch.
                if (f != null && f.exists() && f.length() > 0) {
                    // The size label switches to MB at 1024 KB. 1572864 bytes is 1536 KB and
                    // prints "1.5 MB"; 204800 bytes prints "200 KB".
                    double sizeKb = f.length() / 1024.0;
                    String sizeLabel = sizeKb >= 1024 ? String.format(Locale.US, "%.1f MB", sizeKb / 1024.0) : String.format(Locale.US, "%.0f KB", sizeKb);
                    attachStatus.setText("📎 Lampiran siap: " + pendingFeedbackMediaName + " (" + sizeLabel + ")");
                    mediaPreviewBox.setVisibility(View.VISIBLE);

                    String mime = (pendingFeedbackMediaMime != null) ? pendingFeedbackMediaMime.toLowerCase(Locale.US) : "";
                    String nameLower = f.getName().toLowerCase(Locale.US);
                    // Either a video MIME type or one of four video extensions is enough to treat
                    // the file as video. Everything else is shown as an image.
                    boolean isVideo = mime.startsWith("video/") || nameLower.endsWith(".mp4") || nameLower.endsWith(".mkv") || nameLower.endsWith(".mov") || nameLower.endsWith(".webm");

                    if (isVideo) {
                        previewImage.setVisibility(View.GONE);
                        previewVideo.setVisibility(View.VISIBLE);
                        btnPlayVideo.setVisibility(View.VISIBLE);
                        try {
                            // Seeking to 100 ms shows a frame before playback starts.
                            previewVideo.setVideoPath(f.getAbsolutePath());
                            previewVideo.seekTo(100); // Show first frame
                            // When playback ends, the button label returns to its play text.
                            previewVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    btnPlayVideo.setText("▶ Putar Video");
                                }
                            });
                            btnPlayVideo.setText("▶ Putar Video");
                        } catch (Throwable t) {
                            // Safe fallback
                        }
                    } else {
                        try {
                            // Stops any running video before switching the box to the image view.
                            if (previewVideo.isPlaying()) previewVideo.stopPlayback();
                        } catch (Throwable ex) {}
                        previewVideo.setVisibility(View.GONE);
                        btnPlayVideo.setVisibility(View.GONE);
                        previewImage.setVisibility(View.VISIBLE);
                        try {
                            // Two-pass decode. The first pass reads only the dimensions. The
                            // sample size then doubles until both sides fit within 960 px: a 4000
                            // x 3000 image needs 8, giving 500 x 375. If the bounds pass fails,
                            // outWidth is -1 and the loop does not run.
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
                            int sampleSize = 1;
                            while (opt.outWidth / sampleSize > 960 || opt.outHeight / sampleSize > 960) {
                                sampleSize *= 2;
                            }
                            opt.inJustDecodeBounds = false;
                            opt.inSampleSize = sampleSize;
                            Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
                            if (bm != null) previewImage.setImageBitmap(bm);
                        } catch (Throwable t) {}
                    }
                } else {
                    // No attachment: stops playback, shows the empty text and hides the whole
                    // preview.
                    try {
                        if (previewVideo.isPlaying()) previewVideo.stopPlayback();
                    } catch (Throwable ex) {}
                    attachStatus.setText("Belum ada screenshot / video rekaman layar yang dilampirkan");
                    mediaPreviewBox.setVisibility(View.GONE);
                    previewImage.setVisibility(View.GONE);
                    previewVideo.setVisibility(View.GONE);
                    btnPlayVideo.setVisibility(View.GONE);
                }
            }
        };

        // Toggles between pause and start, changing the label to match the state that follows.
        btnPlayVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (previewVideo.isPlaying()) {
                        previewVideo.pause();
                        btnPlayVideo.setText("▶ Lanjut Putar");
                    } else {
                        previewVideo.start();
                        btnPlayVideo.setText("⏸ Jeda");
                    }
                } catch (Throwable t) {}
            }
        });

        // Deletes the file and resets all four statics together, then refreshes so the preview
        // hides.
        btnDeleteMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pendingFeedbackMediaFile != null) {
                    try {
                        pendingFeedbackMediaFile.delete();
                    } catch (Throwable t) {}
                }
                pendingFeedbackMediaFile = null;
                pendingFeedbackMediaUri = null;
                pendingFeedbackMediaMime = "";
                pendingFeedbackMediaName = "";
                updatePreview.run();
            }
        });

        // First refresh, so the panel reflects any attachment left from an earlier visit.
        updatePreview.run();

        LinearLayout attachRow = new LinearLayout(act);
        attachRow.setOrientation(LinearLayout.HORIZONTAL);

        final TextView pickMediaBtn = ExpressiveSubScreens.makePillAction(act, tk.cardSurfaceAlt, tk.textPrimary, "📎 Screenshot / Video");
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, -2, 1.0f);
        ap.setMargins(0, 0, dp(act, 8), 0);
        pickMediaBtn.setLayoutParams(ap);
        // Opens VoiceInputActivity in its feedback-media mode. On failure it shows its own toast
        // instead of the studio-type toast that launchStudioMode shows.
        pickMediaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(act, VoiceInputActivity.class);
                    intent.putExtra("dialog_type", "studio_pick_feedback_media");
                    act.startActivity(intent);
                } catch (Throwable t) {
                    Toast.makeText(act, "Gagal membuka pemilih media", Toast.LENGTH_SHORT).show();
                }
            }
        });
        attachRow.addView(pickMediaBtn);

        final TextView sendBtn = ExpressiveSubScreens.makePillAction(act, tk.accentPillBg, tk.accentPillText, "🚀 Kirim");
        // The local named sp here is a layout params object, not SharedPreferences.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, -2, 1.0f);
        sendBtn.setLayoutParams(sp);
        attachRow.addView(sendBtn);
        feedbackCard.addView(attachRow);

        final TextView sendStatus = new TextView(act);
        sendStatus.setTextColor(tk.accentPillBg);
        sendStatus.setTextSize(12.5f);
        ExpressiveWidgets.applyRoundedFont(act, sendStatus, false);
        sendStatus.setPadding(dp(act, 4), dp(act, 10), dp(act, 4), 0);
        sendStatus.setVisibility(View.GONE);
        feedbackCard.addView(sendStatus);

        // Re-reads the attachment when the card is attached and stops video playback when it is
        // detached.
        feedbackCard.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                updatePreview.run();
            }
            @Override
            public void onViewDetachedFromWindow(View v) {
                try {
                    if (previewVideo.isPlaying()) {
                        previewVideo.stopPlayback();
                    }
                } catch (Throwable t) {}
            }
        });

        // Media is picked in another activity. While the card is attached, when this window
        // regains focus the preview re-reads the statics, so a file chosen there appears on return.
        final ViewTreeObserver.OnWindowFocusChangeListener focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                if (hasFocus) {
                    updatePreview.run();
                }
            }
        };
        // The focus listener is registered only while the card is attached and removed on detach,
        // so it is not left on a tree observer after the card leaves the window.
        feedbackCard.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
            }
            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
            }
        });

        final TextView sendBtnRef = sendBtn;
        sendBtnRef.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is trimmed. Sending needs either text or an existing attachment
                // file.
                final String message = feedbackInput.getText().toString().trim();
                final File activeMediaFile = (pendingFeedbackMediaFile != null && pendingFeedbackMediaFile.exists()) ? pendingFeedbackMediaFile : null;
                
                if (message.isEmpty() && activeMediaFile == null) {
                    Toast.makeText(act, "Tulis pesan atau lampirkan screenshot/video terlebih dahulu", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The button stays disabled until the worker posts its result, which prevents
                // duplicate uploads.
                sendBtnRef.setEnabled(false);
                sendStatus.setVisibility(View.VISIBLE);
                sendStatus.setText("Mengirim ke Super Developer via Telegram Bot API...");

                // The attachment details, category, device id and version are captured on the main
                // thread at tap time. The upload uses those values even if the statics change
                // while it runs.
                final String fileMime = pendingFeedbackMediaMime;
                final String fileName = pendingFeedbackMediaName;
                final String feedbackCat = feedbackCats[selectedCatIdx[0]];
                final String deviceIdText = DeviceRegistryHelper.getDeviceId(act);
                final String appVer = AppUpdateInstallerHelper.getCurrentVersionName(act);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String resultMsg;
                        boolean isSuccess = false;
                        try {
                            // The timestamp in the boundary makes it differ between sends. It must
                            // not appear inside any part body.
                            String boundary = "----ZBoardFb" + System.currentTimeMillis();
                            URL url = new URL("https://api.feedback.example/api/feedback");
                            HttpURLConnection con = (HttpURLConnection) url.openConnection();
                            con.setRequestMethod("POST");
                            con.setDoOutput(true);
                            con.setConnectTimeout(15000);
                            // The 90-second read timeout leaves time for the server to answer
                            // after a large video upload.
                            con.setReadTimeout(90000);
                            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                            DataOutputStream dos = null;
                            InputStream fis = null;
                            try {
                                dos = new DataOutputStream(con.getOutputStream());

                                // The four text fields are always sent, including an empty message
                                // when only media is attached.
                                writeFormField(dos, boundary, "category", feedbackCat);
                                writeFormField(dos, boundary, "device_id", deviceIdText);
                                writeFormField(dos, boundary, "app_version", appVer);
                                writeFormField(dos, boundary, "message", message);

                                if (activeMediaFile != null && activeMediaFile.exists()) {
                                    // A missing MIME type falls back to application/octet-stream.
                                    // A missing name falls back to a video or screenshot default
                                    // chosen by that MIME type.
                                    String mimeType = (fileMime != null && !fileMime.isEmpty()) ? fileMime : "application/octet-stream";
                                    String attachName = (fileName != null && !fileName.isEmpty()) ? fileName : (mimeType.startsWith("video/") ? "screen_bug.mp4" : "screenshot.jpg");

                                    fis = new FileInputStream(activeMediaFile);
                                    dos.writeBytes("--" + boundary + "\r\n");
                                    // Double quotes are stripped from the file name so it cannot
                                    // end the quoted filename value in the header early.
                                    dos.writeBytes("Content-Disposition: form-data; name=\"media\"; filename=\"" + attachName.replace("\"", "") + "\"\r\n");
                                    dos.writeBytes("Content-Type: " + mimeType + "\r\n\r\n");

                                    byte[] buffer = new byte[16384];
                                    int bytesRead;
                                    while ((bytesRead = fis.read(buffer)) != -1) {
                                        dos.write(buffer, 0, bytesRead);
                                    }
                                    fis.close();
                                    dos.writeBytes("\r\n");
                                }

                                // The final boundary ends with "--", which closes the multipart
                                // body. The response is read only after this.
                                dos.writeBytes("--" + boundary + "--\r\n");
                                dos.flush();
                                dos.close();

                                int code = con.getResponseCode();
                                // Any 2xx status counts as success. Other codes are reported with
                                // their number.
                                isSuccess = code >= 200 && code < 300;
                                resultMsg = isSuccess
                                        ? "✅ Kritik & saran berhasil terkirim ke Super Developer Website!"
                                        : "Gagal (HTTP " + code + ")";
                            } finally {
                                // Closes quietly and disconnects on every path, including after an
                                // exception thrown mid-upload.
                                closeQuietly(fis);
                                closeQuietly(dos);
                                con.disconnect();
                            }
                        } catch (Exception e) {
                            // Network or IO failures are turned into a message here, so the
                            // main-thread post below always runs.
                            resultMsg = "Gagal mengirim: " + e.getMessage();
                        }

                        final String finalResult = resultMsg;
                        final boolean finalSuccess = isSuccess;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The button is re-enabled either way. Only success clears the
                                // text and the attachment, in the same way as the delete button,
                                // so a failed send can be retried as is.
                                sendBtnRef.setEnabled(true);
                                sendStatus.setText(finalResult);
                                if (finalSuccess) {
                                    feedbackInput.setText("");
                                    if (pendingFeedbackMediaFile != null) {
                                        try {
                                            pendingFeedbackMediaFile.delete();
                                        } catch (Throwable t) {}
                                    }
                                    pendingFeedbackMediaFile = null;
                                    pendingFeedbackMediaUri = null;
                                    pendingFeedbackMediaMime = "";
                                    pendingFeedbackMediaName = "";
                                    updatePreview.run();
                                    Toast.makeText(act, finalResult, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        ccL.addView(feedbackCard);

        return root;
    }

    /**
     * Closes a stream and ignores both null and any exception. It is used in finally blocks after
     * the explicit closes.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {}
    }

    /**
     * Checks that the downloaded archive has this app's package name and exactly the same set of
     * signatures as the installed app. The sets are compared without regard to order. A missing
     * archive, an empty signature list or any exception gives false. GET_SIGNATURES is deprecated,
     * hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private static boolean hasSameSigner(Context ctx, File apk) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !ctx.getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) return false;
            Set<Signature> a = new LinkedHashSet<>(Arrays.asList(archive.signatures));
            Set<Signature> b = new LinkedHashSet<>(Arrays.asList(installed.signatures));
            return a.equals(b);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes one multipart text part: the boundary line, a Content-Disposition header, a blank
     * line, the value as UTF-8 bytes and a closing CRLF. A null value is sent as empty. writeBytes
     * keeps only the low byte of each char, so the boundary and names must be ASCII.
     */
    static void writeFormField(DataOutputStream dos, String boundary, String name, String value) throws Exception {
        dos.writeBytes("--" + boundary + "\r\n");
        dos.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        dos.write((value != null ? value : "").getBytes("UTF-8"));
        dos.writeBytes("\r\n");
    }

    // ========================================================================
    // ABOUT ZBOARD SCREEN
    // ========================================================================
    private static View buildAboutScreen(final Activity act, 
                                         final ExpressiveStyleTokens.PaletteTokens tk,
                                         final Runnable rt,
                                         final ExpressiveSubScreens.RouteCallback router) {
        // Out-parameter pattern for the about screen.
        LinearLayout[] out = new LinearLayout[1];
        View root = ExpressiveSubScreens.wrapScroll(act, tk, "About ZBoard", rt, out, false);
        LinearLayout ccL = out[0];

        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Application identity"));
        
        // The version name and device id are read once when the screen is built.
        ccL.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "keyboard", tk.badgeColors[0],
                "ZBoard v" + AppUpdateInstallerHelper.getCurrentVersionName(act) + " — Material 3 Expressive + Liquid Glass", "Device ID: " + DeviceRegistryHelper.getDeviceId(act) + " • Instant Edge Sync", true, false, null, null));
        ccL.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "bolt", tk.badgeColors[3],
                "Sync Now with Super Developer Cloud", "Tarik konfigurasi, kontrol fitur, notifikasi & status perangkat sekarang", false, false, "chevron", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(act, "Menyinkronkan dengan Super Developer Cloud...", Toast.LENGTH_SHORT).show();
                    // The second toast appears only when forceSyncNow runs its completion
                    // callback.
                    RemoteControlManager.forceSyncNow(act, new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(act, "Sinkronisasi Super Developer Cloud selesai!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }));
        ccL.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "update", tk.badgeColors[1],
                "Check Cloud Updates", "Periksa pembaruan langsung dari server resmi ZBoard", false, false, "chevron", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routes to the updates screen through the "sub:updates" route. With no
                    // router, the tap does nothing.
                    if (router != null) {
                        router.openRoute("sub:updates");
                    }
                }
            }));

        ccL.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "reset", tk.badgeColors[2],
                "Reset onboarding guide", "Tampilkan kembali panduan awal penyiapan keyboard", false, true, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the onboarded flag. The guide itself is not opened here.
                    ZBoardPrefsBridge.putBool(act, "onboarded", false);
                    Toast.makeText(act, "Panduan onboarding akan muncul saat dibuka ulang", Toast.LENGTH_SHORT).show();
                }
            }));

        return root;
    }

    // ========================================================================
    // ADVANCED SETTINGS SCREEN
    // ========================================================================
    private static View buildAdvancedScreen(final Activity act, 
                                            final ExpressiveStyleTokens.PaletteTokens tk,
                                            final Runnable rt) {
        // Out-parameter pattern for the advanced screen.
        LinearLayout[] out = new LinearLayout[1];
        View root = ExpressiveSubScreens.wrapScroll(act, tk, "Advanced settings", rt, out, true);
        LinearLayout ccL = out[0];

        ccL.addView(ExpressiveSubScreens.sectionLabel(act, tk, "Engine & touch calibration"));
        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "tune", tk.badgeColors[0],
                "Smart touch hit-zone", "Perluas area sentuh huruf yang paling mungkin diketik berikutnya", true, false,
                ZBoardPrefsBridge.getBool(act, "smartTouch", true), new ExpressiveWidgets.OnCheckedChange() {
                @Override
                public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                    ZBoardPrefsBridge.putBool(act, "smartTouch", c);
                }
            }));
        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "suggestions", tk.badgeColors[1],
                "Precise autocorrection", "Gunakan koreksi ketat dengan batas toleransi rendah", false, false,
                ZBoardPrefsBridge.getBool(act, "preciseCorrect", false), new ExpressiveWidgets.OnCheckedChange() {
                @Override
                public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                    ZBoardPrefsBridge.putBool(act, "preciseCorrect", c);
                }
            }));
        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "keyboard", tk.badgeColors[2],
                "Show interactive demo preview", "Tampilkan pratinjau pengetikan di dalam aplikasi", false, false,
                ZBoardPrefsBridge.getBool(act, "showDemo", false), new ExpressiveWidgets.OnCheckedChange() {
                @Override
                public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                    ZBoardPrefsBridge.putBool(act, "showDemo", c);
                }
            }));

        // Percent of the normal repeat rate, as the keyboard reads it (50..300, 100 = normal).
        ccL.addView(ExpressiveWidgets.buildSliderCard(act, tk, "Key repeat speed", "Kecepatan hapus/ulang karakter saat tombol ditahan",
                50, 300, ZBoardPrefsBridge.getInt(act, "repeatSpeed", 100), "%", false, false, new ExpressiveWidgets.OnSliderChange() {
                @Override
                public void onChanged(int p, boolean f) {
                    ZBoardPrefsBridge.putInt(act, "repeatSpeed", p);
                }
            }));
        // The alternate-symbol speed runs from 50 to 200 percent with 100 as the default, stored
        // as the raw slider value.
        ccL.addView(ExpressiveWidgets.buildSliderCard(act, tk, "Alternate symbol speed", "Kecepatan pilihan pop-up simbol alternatif",
                50, 200, ZBoardPrefsBridge.getInt(act, "altSpeed", 100), "%", false, false, new ExpressiveWidgets.OnSliderChange() {
                @Override
                public void onChanged(int p, boolean f) {
                    ZBoardPrefsBridge.putInt(act, "altSpeed", p);
                }
            }));

        ccL.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "reset", tk.badgeColors[3],
                "Clear custom key row overrides", "Reset baris kustom keycap ke layout standar", false, true, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the stored custom key rows through the bridge, then confirms with a
                    // toast.
                    ZBoardPrefsBridge.clearKeyRows(act);
                    Toast.makeText(act, "Custom key rows dibersihkan", Toast.LENGTH_SHORT).show();
                }
            }));

        return root;
    }

    /**
     * Open the VoiceInputActivity overlays in render-studio modes.
     */
    private static void launchStudioMode(Activity act, String type) {
        // Starts VoiceInputActivity with the given dialog_type extra. Any Throwable, such as the
        // activity failing to start, is caught and turned into a toast naming the requested type.
        try {
            Intent ai = new Intent(act, VoiceInputActivity.class);
            ai.putExtra("dialog_type", type);
            act.startActivity(ai);
        } catch (Throwable t) {
            Toast.makeText(act, "Membuka studio: " + type, Toast.LENGTH_SHORT).show();
        }
    }
}
