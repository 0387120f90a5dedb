package com.example.materialkeyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * "Transformasi" tool: rewrites the selected text, or the text before the cursor when nothing is
 * selected, as upper case, lower case, title case, sentence case, reversed, with tidied spaces or
 * in alternating case.
 */
public class TextTransformerUtils {

    /** {id, button label} in card order. */
    private static final String[][] MODES = {
            {"upper", "AA  HURUF BESAR"}, {"lower", "aa  huruf kecil"}, {"title", "Aa  Huruf Judul"},
            {"sentence", "Aa.  Huruf kalimat"}, {"toggle", "aA  bAlIk KaPiTaL"}, {"spaces", "␣  Rapikan spasi"},
            {"reverse", "⇆  Balik teks"}};

    private static InputMethodService resolveService(Context ctx) {
        if (ctx instanceof InputMethodService) return (InputMethodService) ctx;
        try {
            return (InputMethodService) Class.forName("com.example.materialkeyboard.KeyboardService")
                    .getMethod("getInstance").invoke(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String transform(String text, String mode) {
        if (text == null) return null;
        Locale loc = Locale.getDefault();
        switch (mode) {
            case "upper": return text.toUpperCase(loc);
            case "lower": return text.toLowerCase(loc);
            case "title": {
                StringBuilder sb = new StringBuilder(text.length());
                boolean start = true;
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
                    start = Character.isWhitespace(c) || c == '-' || c == '(';
                }
                return sb.toString();
            }
            case "sentence": {
                StringBuilder sb = new StringBuilder(text.length());
                boolean start = true;
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (Character.isLetter(c)) {
                        sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
                        start = false;
                    } else {
                        sb.append(c);
                        if (c == '.' || c == '!' || c == '?' || c == '\n') start = true;
                    }
                }
                return sb.toString();
            }
            case "toggle": {
                StringBuilder sb = new StringBuilder(text.length());
                int n = 0;
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (Character.isLetter(c)) {
                        sb.append(n++ % 2 == 0 ? Character.toLowerCase(c) : Character.toUpperCase(c));
                    } else {
                        sb.append(c);
                    }
                }
                return sb.toString();
            }
            case "spaces": return text.replaceAll("[ \\t]+", " ").replaceAll(" *\\n *", "\n").trim();
            case "reverse": return new StringBuilder(text).reverse().toString();
            default: return text;
        }
    }

    /** Replaces the selection, or the text before the cursor, with its transformed form. */
    static boolean applyToField(InputMethodService ims, String mode) {
        InputConnection ic = ims != null ? ims.getCurrentInputConnection() : null;
        if (ic == null) return false;
        CharSequence sel = ic.getSelectedText(0);
        if (sel != null && sel.length() > 0) {
            ic.commitText(transform(sel.toString(), mode), 1);
            return true;
        }
        CharSequence before = ic.getTextBeforeCursor(2000, 0);
        if (before == null || before.length() == 0) return false;
        ic.beginBatchEdit();
        ic.deleteSurroundingText(before.length(), 0);
        ic.commitText(transform(before.toString(), mode), 1);
        ic.endBatchEdit();
        return true;
    }

    public static void showTransformDialog(InputMethodService service) {
        InputMethodService ims = resolveService(service);
        if (ims == null) return;
        FloatingDialogHelper.showDialog(ims, "transform", getOrCreateTransformView(ims, null), null);
    }

    public static void showTransformBar(InputMethodService service) {
        showTransformDialog(service);
    }

    public static View getOrCreateTransformView(final Context ctx, final Runnable onClose) {
        float density = ctx.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#1E2129"));
        bg.setCornerRadius(18 * density);
        bg.setStroke((int) (1 * density), Color.parseColor("#373E4D"));
        root.setBackground(bg);
        int pad = (int) (12 * density);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(ctx);
        title.setText("🔄 Transformasi Teks");
        title.setTextColor(Color.parseColor("#E0E3EB"));
        title.setTextSize(14);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);

        TextView note = new TextView(ctx);
        note.setText("Berlaku untuk teks terpilih, atau teks sebelum kursor.");
        note.setTextColor(Color.parseColor("#9096A6"));
        note.setTextSize(11);
        root.addView(note);

        for (final String[] m : MODES) {
            TextView b = new TextView(ctx);
            b.setText(m[1]);
            b.setTextColor(Color.parseColor("#E0E3EB"));
            b.setTextSize(13);
            b.setGravity(Gravity.CENTER_VERTICAL);
            b.setPadding(pad, (int) (9 * density), pad, (int) (9 * density));
            GradientDrawable rb = new GradientDrawable();
            rb.setColor(Color.parseColor("#232733"));
            rb.setCornerRadius(10 * density);
            b.setBackground(rb);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = (int) (5 * density);
            root.addView(b, lp);
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    InputMethodService ims = resolveService(ctx);
                    if (!applyToField(ims, m[0])) {
                        Toast.makeText(ctx, "Tidak ada teks untuk diubah", Toast.LENGTH_SHORT).show();
                    }
                    FloatingDialogHelper.dismissDialog(ims);
                    if (onClose != null) onClose.run();
                    else if (ctx instanceof Activity) ((Activity) ctx).finish();
                }
            });
        }
        return root;
    }
}
