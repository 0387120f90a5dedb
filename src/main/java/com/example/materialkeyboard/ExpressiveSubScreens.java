package com.example.materialkeyboard;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Page frame (header + scroll column), section labels, pill actions and chip cards shared by the
 * Expressive pages, plus the AI assistant and user dictionary sub-pages.
 */
public class ExpressiveSubScreens {

    /** Opens another page: "sub:&lt;key&gt;" for a page of ExpressiveMergedPages, or a bare route such as "ai_assistant". */
    public interface RouteCallback {
        void openRoute(String route);
    }

    private static int dp(Context ctx, int v) { return ExpressiveWidgets.dp(ctx, v); }

    /**
     * Header with back (running onBack) and title over a scroll column. The column is handed back in
     * out[0]; the returned root is what the caller shows. The pages pass true for previewable when
     * they change how the keyboard looks or types; no page frame differs by it yet.
     */
    public static View wrapScroll(Activity act, ExpressiveStyleTokens.PaletteTokens tk, String title, Runnable onBack,
                                  LinearLayout[] out, boolean previewable) {
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(tk.bgCanvas);
        root.addView(ExpressiveWidgets.buildSubHeader(act, tk, title, onBack));
        ScrollView scroll = ExpressiveWidgets.makeCleanScrollView(act);
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(act, 16), dp(act, 4), dp(act, 16), dp(act, 40));
        scroll.addView(col, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        out[0] = col;
        return root;
    }

    public static View sectionLabel(Activity act, ExpressiveStyleTokens.PaletteTokens tk, String text) {
        TextView tv = new TextView(act);
        tv.setText(text);
        tv.setTextColor(tk.accentPillBg);
        tv.setTextSize(13f);
        ExpressiveWidgets.applyRoundedFontWeight(act, tv, ExpressiveStyleTokens.WEIGHT_SEMIBOLD);
        tv.setPadding(dp(act, 6), dp(act, 18), dp(act, 6), dp(act, 8));
        return tv;
    }

    /** A rounded pill label; the caller sets its click listener and layout params. */
    public static TextView makePillAction(Activity act, int bg, int fg, String text) {
        TextView tv = new TextView(act);
        tv.setText(text);
        tv.setTextColor(fg);
        tv.setTextSize(14f);
        tv.setGravity(Gravity.CENTER);
        ExpressiveWidgets.applyRoundedFont(act, tv, true);
        tv.setPadding(dp(act, 16), dp(act, 10), dp(act, 16), dp(act, 10));
        tv.setBackground(ExpressiveStyleTokens.createPillBg(bg, dp(act, 40), 0.5f));
        tv.setClickable(true);
        return tv;
    }

    /** A card with a title over a horizontally scrolling row of chips, one of them selected. */
    public static View buildHorizontalChipCard(final Activity act, final ExpressiveStyleTokens.PaletteTokens tk, String title,
                                               String[] labels, int selected, boolean first, boolean last,
                                               final ExpressiveWidgets.OnSegmentSelected listener) {
        LinearLayout card = ExpressiveWidgets.segmentedCard(act, tk, LinearLayout.VERTICAL, 14, first, last);
        TextView t = new TextView(act);
        t.setText(title);
        t.setTextColor(tk.textPrimary);
        t.setTextSize(16f);
        ExpressiveWidgets.applyRoundedFontWeight(act, t, ExpressiveStyleTokens.WEIGHT_MEDIUM);
        t.setPadding(0, 0, 0, dp(act, 10));
        card.addView(t);

        HorizontalScrollView hs = new HorizontalScrollView(act);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        final TextView[] chips = new TextView[labels.length];
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            TextView chip = makePillAction(act, tk.cardSurfaceAlt, tk.textPrimary, labels[i]);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            clp.setMargins(0, 0, dp(act, 8), 0);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    paintChips(act, tk, chips, idx);
                    if (listener != null) listener.onSelected(idx);
                }
            });
            chips[i] = chip;
            row.addView(chip, clp);
        }
        paintChips(act, tk, chips, selected);
        hs.addView(row);
        card.addView(hs);
        return card;
    }

    private static void paintChips(Activity act, ExpressiveStyleTokens.PaletteTokens tk, TextView[] chips, int sel) {
        for (int i = 0; i < chips.length; i++) {
            boolean on = i == sel;
            chips[i].setSelected(on);
            chips[i].setTextColor(on ? tk.accentPillText : tk.textPrimary);
            chips[i].setBackground(ExpressiveStyleTokens.createPillBg(on ? tk.accentPillBg : tk.cardSurfaceAlt, dp(act, 40), 0.5f));
        }
    }

    // ========================================================================
    // AI ASSISTANT (route "ai_assistant")
    // ========================================================================
    public static View buildAiAssistantScreen(final Activity act, final ExpressiveStyleTokens.PaletteTokens tk, Runnable onBack) {
        LinearLayout[] out = new LinearLayout[1];
        View root = wrapScroll(act, tk, "AI Assistant", onBack, out, false);
        LinearLayout ccL = out[0];

        final String[] ids = {AiRewriteProvider.PROVIDER_OFFLINE, AiRewriteProvider.PROVIDER_GEMINI,
                AiRewriteProvider.PROVIDER_OPENAI, AiRewriteProvider.PROVIDER_GROQ, AiRewriteProvider.PROVIDER_OPENROUTER};
        String[] names = {"Offline", "Gemini", "OpenAI", "Groq", "OpenRouter"};
        int sel = java.util.Arrays.asList(ids).indexOf(AiRewriteProvider.getProvider(act));

        ccL.addView(sectionLabel(act, tk, "Penyedia AI"));
        final EditText etModel = field(act, tk, "Model (kosong = " + AiRewriteProvider.defaultModelFor(AiRewriteProvider.getProvider(act)) + ")", false);
        ccL.addView(buildHorizontalChipCard(act, tk, "Provider", names, Math.max(0, sel), true, true,
                new ExpressiveWidgets.OnSegmentSelected() {
                    @Override public void onSelected(int i) {
                        AiRewriteProvider.setProvider(act, ids[i]);
                        etModel.setHint("Model (kosong = " + AiRewriteProvider.defaultModelFor(ids[i]) + ")");
                    }
                }));

        ccL.addView(sectionLabel(act, tk, "API key & model"));
        final EditText etKey = field(act, tk, "API key", true);
        etKey.setText(AiRewriteProvider.getApiKey(act));
        ccL.addView(etKey);
        String savedModel = act.getSharedPreferences(AiRewriteProvider.PREF_NAME, Context.MODE_PRIVATE)
                .getString(AiRewriteProvider.KEY_MODEL, "");
        etModel.setText(savedModel);
        ccL.addView(etModel);

        ccL.addView(ExpressiveWidgets.buildSwitchRow(act, tk, "mic", tk.badgeColors[1],
                "Rapikan hasil dikte", "Bersihkan teks suara dengan AI sebelum dimasukkan", true, true,
                AiRewriteProvider.isCleanDictationEnabled(act), new ExpressiveWidgets.OnCheckedChange() {
                    @Override public void onCheckedChanged(ExpressiveWidgets.ExpressiveSwitchView v, boolean c) {
                        AiRewriteProvider.setCleanDictationEnabled(act, c);
                    }
                }));

        final TextView tvConnStatus = new TextView(act);
        tvConnStatus.setTextColor(tk.textSecondary);
        tvConnStatus.setTextSize(13f);
        tvConnStatus.setPadding(dp(act, 6), dp(act, 10), dp(act, 6), dp(act, 6));

        TextView btnTest = makePillAction(act, tk.accentPillBg, tk.accentPillText, "Simpan & tes koneksi");
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.setMargins(0, dp(act, 12), 0, 0);
        btnTest.setLayoutParams(blp);
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ExpressiveStyleTokens.animateSpringTap(v);
                AiRewriteProvider.setApiKey(act, etKey.getText().toString());
                AiRewriteProvider.setModel(act, etModel.getText().toString());
                tvConnStatus.setTextColor(tk.textSecondary);
                tvConnStatus.setText("Menguji koneksi…");
                AiRewriteProvider.testConnection(act, new AiRewriteProvider.RewriteCallback() {
                    @Override
                    public void onResult(String resText, boolean online, String usedModel) {
                        tvConnStatus.setTextColor(-8271996);
                        tvConnStatus.setText("✓ Terhubung (" + (!online ? "Offline" : usedModel) + "): " + resText);
                    }

                    @Override
                    public void onError(String err) {
                        tvConnStatus.setTextColor(-1739917);
                        tvConnStatus.setText("⚠ Fallback Offline: " + err);
                    }
                });
            }
        });
        ccL.addView(btnTest);
        ccL.addView(tvConnStatus);
        return root;
    }

    // ========================================================================
    // USER DICTIONARY (route "user_dictionary")
    // ========================================================================
    public static View buildUserDictionaryScreen(final Activity act, final ExpressiveStyleTokens.PaletteTokens tk, Runnable onBack) {
        LinearLayout[] out = new LinearLayout[1];
        View root = wrapScroll(act, tk, "User dictionary", onBack, out, false);
        final LinearLayout ccL = out[0];
        final Runnable[] refreshRef = new Runnable[1];
        refreshRef[0] = new Runnable() {
            @Override public void run() {
                ccL.removeAllViews();
                ccL.addView(sectionLabel(act, tk, "Kata yang dipelajari keyboard"));
                JSONObject words = UserDictionaryHelper.getAllWords(act);
                JSONArray names = words.names();
                if (names == null) {
                    ccL.addView(ExpressiveWidgets.buildSegmentedRow(act, tk, "dictionary", tk.badgeColors[0],
                            "Kamus masih kosong", "Kata baru yang Anda ketik akan muncul di sini", true, true, null, null));
                    return;
                }
                for (int i = 0; i < names.length(); i++) {
                    final String word = names.optString(i);
                    LinearLayout row = (LinearLayout) ExpressiveWidgets.buildSegmentedRow(act, tk, "dictionary",
                            tk.badgeColors[i % tk.badgeColors.length], word, "Dipakai " + words.optInt(word) + " kali",
                            i == 0, i == names.length() - 1, null, null);
                    TextView del = makePillAction(act, 0xFF5A2328, 0xFFFFD6D6, "Hapus");
                    del.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View b) {
                            UserDictionaryHelper.syncCloudMap(act, null, Collections.singleton(word));
                            Toast.makeText(act, "Kata dihapus dari kamus lokal", 0).show();
                            if (refreshRef[0] != null) {
                                refreshRef[0].run();
                            }
                        }
                    });
                    row.addView(del);
                    ccL.addView(row);
                }
            }
        };
        refreshRef[0].run();
        return root;
    }

    private static EditText field(Activity act, ExpressiveStyleTokens.PaletteTokens tk, String hint, boolean secret) {
        EditText et = new EditText(act);
        et.setHint(hint);
        et.setSingleLine(true);
        et.setTextColor(tk.textPrimary);
        et.setHintTextColor(tk.textSecondary);
        et.setTextSize(15f);
        if (secret) et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ExpressiveWidgets.applyRoundedFont(act, et, false);
        et.setBackground(ExpressiveStyleTokens.createSegmentedCardBg(tk.cardSurface, true, true, act.getResources().getDisplayMetrics().density));
        et.setPadding(dp(act, 16), dp(act, 14), dp(act, 16), dp(act, 14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(act, 8));
        et.setLayoutParams(lp);
        return et;
    }
}
