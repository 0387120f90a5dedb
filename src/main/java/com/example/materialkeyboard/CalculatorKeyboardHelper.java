/*
 * Builds a two-tab card in code: a keypad calculator and a currency converter, and either tab can
 * commit its result to the focused editor. openCalculator and openCurrencyTab pass the view from
 * getOrCreateCalculatorView to FloatingDialogHelper. An Activity host can call
 * getOrCreateCalculatorView directly with its own onClose. The expression and the degree/radian
 * mode sit in static fields, so they carry over between openings. The Rupiah toggle and the
 * currency picks live only in each built view. Each key press goes through pressKey, and then a
 * refresh runnable evaluates the whole expression again with ExpressionEvaluator.
 */
package com.example.materialkeyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Calculator card shown over the keyboard (FloatingDialogHelper type "calc", or hosted by
 * VoiceInputActivity). Tab 1 is a keypad calculator on ExpressionEvaluator (degrees/radians,
 * PPN 11%, Rupiah view); tab 2 converts between currencies with WorldCurrencyRepository. The
 * result can be inserted into the text field.
 */
public class CalculatorKeyboardHelper {

    /**
     * Keypad rows in display order, five keys each. Every label is appended to the expression as
     * typed, except C, ⌫, = and √, which pressKey handles separately.
     */
    private static final String[][] KEYPAD = {
            {"C", "⌫", "(", ")", "÷"},
            {"7", "8", "9", "×", "√"},
            {"4", "5", "6", "-", "^"},
            {"1", "2", "3", "+", "π"},
            {"0", "000", ".", "%", "="}};

    /**
     * Text of the expression being typed. It is static, so it survives closing and reopening the
     * card and is shared by every calculator view built.
     */
    private static String expression = "";
    /**
     * Angle mode passed to every evaluate call here; false means degrees, which matches the DEG
     * label.
     */
    private static boolean radian = false;
    /**
     * Read by getOrCreateCalculatorView to pick the first tab shown.
     */
    private static boolean startOnCurrency = false;

    /**
     * Converts dp to pixels, rounding to the nearest pixel: 12 dp at density 2.75 gives 33 + 0.5 =
     * 33.5, which truncates to 33.
     */
    private static int dp(Context ctx, int v) {
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Uses the context when it is itself the service; otherwise it calls a static getInstance on
     * KeyboardService by reflection, and any failure there yields null.
     */
    private static InputMethodService resolveService(Context ctx) {
        if (ctx instanceof InputMethodService) return (InputMethodService) ctx;
        try {
            return (InputMethodService) Class.forName("com.example.materialkeyboard.KeyboardService")
                    .getMethod("getInstance").invoke(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void openCalculator(InputMethodService service) {
        if (service == null) return;
        // Cleared first so that a leftover true cannot open this call on the currency tab.
        startOnCurrency = false;
        FloatingDialogHelper.showDialog(service, "calc", getOrCreateCalculatorView(service, null), null);
    }

    /** Opens the card on the currency tab (the "📅 Kurs" pill). */
    public static void openCurrencyTab(InputMethodService service) {
        if (service == null) return;
        startOnCurrency = true;
        WorldCurrencyRepository.refreshRatesIfDue(service);
        FloatingDialogHelper.showDialog(service, "calc", getOrCreateCalculatorView(service, null), null);
        // The flag was already read while the view argument was built, so clearing it here keeps
        // later builds, such as an Activity host's, on the calculator tab.
        startOnCurrency = false;
    }

    /**
     * Dismisses the floating dialog through the resolved service, then runs the host's onClose;
     * without one, an Activity context is finished instead.
     */
    private static void close(Context ctx, Runnable onClose) {
        FloatingDialogHelper.dismissDialog(resolveService(ctx));
        if (onClose != null) onClose.run();
        else if (ctx instanceof Activity) ((Activity) ctx).finish();
    }

    /** Commits straight to the editor: the card's own fields may hold the input router. */
    private static void insert(Context ctx, String text, Runnable onClose) {
        // Null or empty text does nothing and leaves the card open.
        if (text == null || text.isEmpty()) return;
        InputMethodService svc = resolveService(ctx);
        // With no service or no live input connection the text is dropped without a toast, but the
        // card is still closed below.
        InputConnection ic = svc != null ? svc.getCurrentInputConnection() : null;
        if (ic != null) {
            ic.commitText(text, 1);
            Toast.makeText(ctx, "Hasil dimasukkan ke teks", Toast.LENGTH_SHORT).show();
        }
        close(ctx, onClose);
    }

    public static View getOrCreateCalculatorView(final Context ctx, final Runnable onClose) {
        // Builds a fresh view tree on every call; the two pages are stacked in one vertical root,
        // and the tab pills only toggle their visibility.
        float density = ctx.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#1E2129"));
        bg.setCornerRadius(18 * density);
        bg.setStroke((int) (1 * density), Color.parseColor("#373E4D"));
        root.setBackground(bg);
        root.setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10));

        // Header: two tabs and close
        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // These colours are the active style for the calculator pill and the inactive style for
        // the currency pill; switcher repaints both on every click.
        final TextView tabCalc = pill(ctx, "🔢 Kalkulator", "#24354E", "#80B3FF");
        final TextView tabCur = pill(ctx, "💱 Kurs", "#272C37", "#A0A8BA");
        header.addView(tabCalc, new LinearLayout.LayoutParams(0, dp(ctx, 32), 1f));
        header.addView(tabCur, new LinearLayout.LayoutParams(0, dp(ctx, 32), 1f));
        TextView closeBtn = pill(ctx, "✕", "#2C323E", "#A8B0C0");
        header.addView(closeBtn, new LinearLayout.LayoutParams(dp(ctx, 32), dp(ctx, 32)));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { close(ctx, onClose); }
        });
        root.addView(header);

        final View calcPage = buildCalcPage(ctx, onClose);
        final View curPage = buildCurrencyPage(ctx, onClose);
        root.addView(calcPage);
        root.addView(curPage);

        // Any click whose source is not tabCur counts as the calculator tab, so one listener
        // serves both pills and the initial selection.
        View.OnClickListener switcher = new View.OnClickListener() {
            @Override public void onClick(View v) {
                boolean cur = v == tabCur;
                calcPage.setVisibility(cur ? View.GONE : View.VISIBLE);
                curPage.setVisibility(cur ? View.VISIBLE : View.GONE);
                paintPill(tabCalc, cur ? "#272C37" : "#24354E", cur ? "#A0A8BA" : "#80B3FF");
                paintPill(tabCur, cur ? "#24354E" : "#272C37", cur ? "#80B3FF" : "#A0A8BA");
            }
        };
        tabCalc.setOnClickListener(switcher);
        tabCur.setOnClickListener(switcher);
        // Applies the first tab by simulating a click, which also sets page visibility; without it
        // both pages would stay visible, since views start VISIBLE.
        switcher.onClick(startOnCurrency ? tabCur : tabCalc);
        return root;
    }

    /**
     * Calculator page: a display, the keypad and an extras row, all sharing the static expression
     * and one refresh runnable.
     */
    private static View buildCalcPage(final Context ctx, final Runnable onClose) {
        LinearLayout page = new LinearLayout(ctx);
        page.setOrientation(LinearLayout.VERTICAL);

        final TextView exprView = new TextView(ctx);
        exprView.setTextColor(Color.parseColor("#E0E3EB"));
        exprView.setTextSize(18);
        exprView.setGravity(Gravity.END);
        exprView.setSingleLine(true);
        final TextView resultView = new TextView(ctx);
        resultView.setTextColor(Color.parseColor("#80B3FF"));
        resultView.setTextSize(14);
        resultView.setGravity(Gravity.END);
        LinearLayout display = new LinearLayout(ctx);
        display.setOrientation(LinearLayout.VERTICAL);
        display.setPadding(dp(ctx, 10), dp(ctx, 8), dp(ctx, 10), dp(ctx, 8));
        GradientDrawable dbg = new GradientDrawable();
        dbg.setColor(Color.parseColor("#14161C"));
        dbg.setCornerRadius(10 * ctx.getResources().getDisplayMetrics().density);
        display.setBackground(dbg);
        display.addView(exprView);
        display.addView(resultView);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dlp.setMargins(0, dp(ctx, 8), 0, dp(ctx, 6));
        page.addView(display, dlp);

        // Rupiah toggle held in a one-element array so the anonymous listeners can change it; it
        // belongs to this page and starts off on each build.
        final boolean[] rupiah = {false};
        // Evaluates the whole expression again on every change instead of tracking state; an empty
        // expression shows 0 with no result, and an evaluation error blanks the result line.
        final Runnable refresh = new Runnable() {
            @Override public void run() {
                exprView.setText(expression.isEmpty() ? "0" : expression);
                if (expression.isEmpty()) { resultView.setText(""); return; }
                ExpressionEvaluator.EvalResult r = ExpressionEvaluator.evaluate(expression, radian);
                resultView.setText(r.isError ? "" : "= " + (rupiah[0] ? r.rupiahResult : r.formattedResult));
            }
        };

        for (String[] row : KEYPAD) {
            LinearLayout line = new LinearLayout(ctx);
            line.setOrientation(LinearLayout.HORIZONTAL);
            for (final String key : row) {
                // Keys made only of digits and dots (0–9, 000, .) get the number style; everything
                // else, including %, gets the operator style, and = overrides both.
                boolean op = !key.matches("[0-9.]+");
                TextView b = pill(ctx, key, "=".equals(key) ? "#2E5339" : op ? "#2E3A4C" : "#272C37",
                        "=".equals(key) ? "#C3F7D5" : op ? "#80B3FF" : "#E0E3EB");
                b.setTextSize(16);
                line.addView(b, new LinearLayout.LayoutParams(0, dp(ctx, 40), 1f));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The state changes first and then the display refreshes, so it always
                        // shows the expression after the key.
                        pressKey(key);
                        refresh.run();
                    }
                });
            }
            page.addView(line);
        }

        LinearLayout extras = new LinearLayout(ctx);
        extras.setOrientation(LinearLayout.HORIZONTAL);
        // The label reflects the static mode at build time, because radian persists across
        // openings.
        final TextView mode = pill(ctx, radian ? "RAD" : "DEG", "#272C37", "#A0A8BA");
        mode.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                radian = !radian;
                mode.setText(radian ? "RAD" : "DEG");
                refresh.run();
            }
        });
        TextView ppn = pill(ctx, "+PPN 11%", "#272C37", "#A0A8BA");
        ppn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Replaces the expression with its value passed through addPPN, in raw form; an
                // error or a complex result leaves the expression unchanged.
                ExpressionEvaluator.EvalResult r = ExpressionEvaluator.evaluate(expression, radian);
                if (!r.isError && !r.isComplex) expression = ExpressionEvaluator.formatRaw(ExpressionEvaluator.addPPN(r.value));
                refresh.run();
            }
        });
        final TextView rp = pill(ctx, "Rp", "#272C37", "#A0A8BA");
        rp.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                rupiah[0] = !rupiah[0];
                paintPill(rp, rupiah[0] ? "#24354E" : "#272C37", rupiah[0] ? "#80B3FF" : "#A0A8BA");
                refresh.run();
            }
        });
        TextView ins = pill(ctx, "📥 Sisipkan", "#2E5339", "#C3F7D5");
        ins.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Inserts the Rupiah-formatted text when the toggle is on, otherwise the raw
                // result; an invalid expression inserts nothing and keeps the card open.
                ExpressionEvaluator.EvalResult r = ExpressionEvaluator.evaluate(expression, radian);
                if (!r.isError) insert(ctx, rupiah[0] ? r.rupiahResult : r.rawResult, onClose);
            }
        });
        extras.addView(mode, new LinearLayout.LayoutParams(0, dp(ctx, 34), 1f));
        extras.addView(ppn, new LinearLayout.LayoutParams(0, dp(ctx, 34), 1.3f));
        extras.addView(rp, new LinearLayout.LayoutParams(0, dp(ctx, 34), 0.8f));
        extras.addView(ins, new LinearLayout.LayoutParams(0, dp(ctx, 34), 1.6f));
        page.addView(extras);
        // First paint, so a reopened card shows the carried-over expression and its result.
        refresh.run();
        return page;
    }

    /** Applies one keypad key to the expression; "=" replaces it with its result. */
    static void pressKey(String key) {
        if ("C".equals(key)) {
            expression = "";
        } else if ("⌫".equals(key)) {
            // Removes one character, and does nothing when the expression is empty;
            // multi-character entries such as √( or 000 need one press per character.
            if (!expression.isEmpty()) expression = expression.substring(0, expression.length() - 1);
        } else if ("=".equals(key)) {
            ExpressionEvaluator.EvalResult r = ExpressionEvaluator.evaluate(expression, radian);
            // On error the expression is kept so it can be corrected; on success the raw result
            // becomes the new expression, so further keys chain from it.
            if (!r.isError) expression = r.rawResult;
        } else if ("√".equals(key)) {
            // √ opens a parenthesis, so what follows is its argument until a ) key closes it.
            expression += "√(";
        } else {
            expression += key;
        }
    }

    /**
     * Currency page: an amount field, from/to pickers and a result line, with recalc run after
     * every change.
     */
    private static View buildCurrencyPage(final Context ctx, final Runnable onClose) {
        LinearLayout page = new LinearLayout(ctx);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(0, dp(ctx, 8), 0, 0);

        final EditText amount = new EditText(ctx);
        amount.setHint("Jumlah (mis. 10 atau 50rb)");
        amount.setHintTextColor(Color.parseColor("#7A8090"));
        amount.setTextColor(Color.WHITE);
        amount.setSingleLine(true);
        // Plain text input, not numeric, so suffixed amounts like the hint's 50rb can be typed for
        // parseSmartNumber.
        amount.setInputType(InputType.TYPE_CLASS_TEXT);
        GradientDrawable abg = new GradientDrawable();
        abg.setColor(Color.parseColor("#14161C"));
        abg.setCornerRadius(10 * ctx.getResources().getDisplayMetrics().density);
        amount.setBackground(abg);
        amount.setPadding(dp(ctx, 10), dp(ctx, 8), dp(ctx, 10), dp(ctx, 8));
        page.addView(amount, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The source starts as the bar's configured currency and the target as the saved target;
        // both live in one-element arrays so the listeners can reassign them.
        final String[] from = {DynamicBarHelper.getCurrencyConfig(ctx).code};
        final String[] to = {WorldCurrencyRepository.getTargetCurrencyCode(ctx)};
        // Equal codes would convert to themselves, so the target is forced to differ: a source of
        // IDR gives USD, and anything else gives IDR. This override is not saved.
        if (to[0].equalsIgnoreCase(from[0])) to[0] = "IDR".equalsIgnoreCase(from[0]) ? "USD" : "IDR";

        LinearLayout pick = new LinearLayout(ctx);
        pick.setOrientation(LinearLayout.HORIZONTAL);
        pick.setGravity(Gravity.CENTER_VERTICAL);
        final TextView fromBtn = pill(ctx, from[0], "#272C37", "#E0E3EB");
        TextView arrow = pill(ctx, "⇄", "#1E2129", "#80B3FF");
        final TextView toBtn = pill(ctx, to[0], "#272C37", "#E0E3EB");
        pick.addView(fromBtn, new LinearLayout.LayoutParams(0, dp(ctx, 36), 1f));
        pick.addView(arrow, new LinearLayout.LayoutParams(dp(ctx, 40), dp(ctx, 36)));
        pick.addView(toBtn, new LinearLayout.LayoutParams(0, dp(ctx, 36), 1f));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plp.setMargins(0, dp(ctx, 6), 0, dp(ctx, 6));
        page.addView(pick, plp);

        final TextView result = new TextView(ctx);
        result.setTextColor(Color.parseColor("#80B3FF"));
        result.setTextSize(18);
        result.setGravity(Gravity.END);
        page.addView(result);

        // Repaints the picker labels from the arrays, so the listeners only change the arrays and
        // then run this; an amount that parses to zero or less clears the result.
        final Runnable recalc = new Runnable() {
            @Override public void run() {
                fromBtn.setText(from[0]);
                toBtn.setText(to[0]);
                double a = WorldCurrencyRepository.parseSmartNumber(amount.getText().toString());
                if (a <= 0) { result.setText(""); return; }
                double v = WorldCurrencyRepository.convert(ctx, a, from[0], to[0]);
                result.setText(WorldCurrencyRepository.formatWithSymbol(a, from[0]) + " = "
                        + WorldCurrencyRepository.formatWithSymbol(v, to[0]));
            }
        };
        fromBtn.setOnClickListener(new View.OnClickListener() {
            // Cycles the source through SUPPORTED_CURRENCIES; this choice is not saved.
            @Override public void onClick(View v) { from[0] = nextCode(from[0]); recalc.run(); }
        });
        toBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                to[0] = nextCode(to[0]);
                // Only a target picked here is saved, so the next build starts from it.
                WorldCurrencyRepository.setTargetCurrencyCode(ctx, to[0]);
                recalc.run();
            }
        });
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Swaps the two codes in place without saving the new target.
                String t = from[0]; from[0] = to[0]; to[0] = t;
                recalc.run();
            }
        });
        amount.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { recalc.run(); }
        });

        LinearLayout actions = new LinearLayout(ctx);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        TextView refreshBtn = pill(ctx, "🔄 Perbarui kurs", "#2E3A4C", "#80B3FF");
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // recalc runs at once with whatever rates are present at that moment.
                WorldCurrencyRepository.refreshRatesIfDue(ctx);
                recalc.run();
            }
        });
        TextView ins = pill(ctx, "📥 Sisipkan", "#2E5339", "#C3F7D5");
        ins.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Parses and converts again instead of reading the result view, so the inserted
                // text matches the current picks; an amount of zero or less inserts nothing.
                double a = WorldCurrencyRepository.parseSmartNumber(amount.getText().toString());
                if (a > 0) insert(ctx, WorldCurrencyRepository.formatWithSymbol(
                        WorldCurrencyRepository.convert(ctx, a, from[0], to[0]), to[0]), onClose);
            }
        });
        actions.addView(refreshBtn, new LinearLayout.LayoutParams(0, dp(ctx, 36), 1f));
        actions.addView(ins, new LinearLayout.LayoutParams(0, dp(ctx, 36), 1f));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alp.setMargins(0, dp(ctx, 8), 0, 0);
        page.addView(actions, alp);
        recalc.run();
        return page;
    }

    /**
     * Returns the code after the given one in SUPPORTED_CURRENCIES, wrapping from the last entry
     * to the first; an unknown code maps to the first entry. With three entries, index 2 maps to
     * (2 + 1) % 3 = 0.
     */
    private static String nextCode(String code) {
        DynamicBarHelper.CurrencyConfig[] all = DynamicBarHelper.SUPPORTED_CURRENCIES;
        for (int i = 0; i < all.length; i++) {
            if (all[i].code.equalsIgnoreCase(code)) return all[(i + 1) % all.length].code;
        }
        return all[0].code;
    }

    /**
     * Builds the bold, centred label used for tabs, keys and buttons; paintPill supplies its
     * rounded background and text colour.
     */
    private static TextView pill(Context ctx, String text, String bgHex, String fgHex) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(12);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        paintPill(t, bgHex, fgHex);
        return t;
    }

    /**
     * Sets a new drawable each time instead of changing the old one, so repainting one pill never
     * affects another; the 2 dp stroke uses the card's background colour.
     */
    private static void paintPill(TextView t, String bgHex, String fgHex) {
        float density = t.getResources().getDisplayMetrics().density;
        GradientDrawable g = new GradientDrawable();
        g.setColor(Color.parseColor(bgHex));
        g.setCornerRadius(10 * density);
        g.setStroke((int) (2 * density), Color.parseColor("#1E2129"));
        t.setBackground(g);
        t.setTextColor(Color.parseColor(fgHex));
    }
}
