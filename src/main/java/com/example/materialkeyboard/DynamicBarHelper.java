/*
 * Runs the keyboard's dynamic bar: a slot added to the toolbar's parent that switches between
 * three panels, the toolbar, a three-word candidate row and a scrollable pill row. Up to 70
 * characters before the cursor are sampled, often on a background executor and then applied on the
 * main thread, where evaluators turn digits into math, split-bill, currency or unit pills and an
 * open undo window adds undo, redo and word pills. All state is static and shared: cursorChips,
 * the candidate fields, the copy pill, the hint deadlines and the view references. Each change
 * ends in refreshPillsUI, whose posted render picks one panel by priority and animates the switch.
 */
package com.example.materialkeyboard;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Helper terpadu untuk Dynamic Bar: pill salinan (clip), chip pintar (kalkulator,
 * mata uang, patungan, konversi satuan, autofill) dan saran kata.
 * Menguasai slot toolbar secara eksklusif (toolbar / kandidat / pill).
 */
public class DynamicBarHelper {
    /**
     * Returns true at the first character between '0' and '9' and false for null or empty text.
     * Only ASCII digits count, so digits from other scripts do not pass. It is the cheap gate
     * checked before any math, currency or unit evaluator runs on a sample.
     */
    public static boolean hasAsciiDigit(String s) {
        if (s == null) return false;
        final int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') return true;
        }
        return false;
    }

    /**
     * One preference file holds both the enabled flag and the selected currency code, each read
     * and written with MODE_PRIVATE.
     */
    private static final String PREF_NAME = "zboard_feature_prefs";
    private static final String KEY_DYNAMIC_BAR = "key_context_dynamic_bar";
    /**
     * The copy pill's lifetime in milliseconds is enforced twice: by the delayed
     * CopyExpireRunnable, and by the timestamp check in renderDynamicBarUI. A pill older than this
     * is dropped even if the posted callback never ran.
     */
    private static final long COPY_EXPIRE_TIMEOUT = 30000L; 

    /**
     * Ids of the three panels. activeMode holds one of them, and getViewForMode maps each id to
     * its view; any other value falls back to the toolbar.
     */
    public static final int MODE_TOOLBAR = 0;
    public static final int MODE_CANDIDATES = 1;
    public static final int MODE_PILLS = 2;

    /**
     * Immutable description of one currency: code, display symbol, name, a prefix flag, and the
     * grouping and decimal characters that formatAmountNumber installs into its
     * DecimalFormatSymbols.
     */
    public static class CurrencyConfig {
        public final String code;
        public final String symbol;
        public final String name;
        public final boolean prefix;
        public final char thousandSep;
        public final char decimalSep;
        
        public CurrencyConfig(String code, String symbol, String name, boolean prefix, char thousandSep, char decimalSep) {
            this.code = code;
            this.symbol = symbol;
            this.name = name;
            this.prefix = prefix;
            this.thousandSep = thousandSep;
            this.decimalSep = decimalSep;
        }
    }

    private static final String KEY_SELECTED_CURRENCY = "key_selected_currency";
    /**
     * Order matters here. Index 0 is the fallback for an unknown or unreadable code, and the
     * settings spinner uses its position directly as an index into this array.
     */
    public static final CurrencyConfig[] SUPPORTED_CURRENCIES = new CurrencyConfig[]{
        new CurrencyConfig("IDR", "Rp", "Rupiah (Indonesia)", true, '.', ','),
        new CurrencyConfig("USD", "$", "US Dollar ($)", true, ',', '.'),
        new CurrencyConfig("EUR", "€", "Euro (€)", true, '.', ','),
        new CurrencyConfig("GBP", "£", "British Pound (£)", true, ',', '.'),
        new CurrencyConfig("JPY", "¥", "Japanese Yen (¥)", true, ',', '.'),
        new CurrencyConfig("SGD", "S$", "Singapore Dollar (S$)", true, ',', '.'),
        new CurrencyConfig("MYR", "RM", "Malaysian Ringgit (RM)", true, ',', '.'),
        new CurrencyConfig("SAR", "SR", "Saudi Riyal (SR)", true, ',', '.'),
        new CurrencyConfig("AUD", "A$", "Australian Dollar (A$)", true, ',', '.'),
        new CurrencyConfig("KRW", "₩", "Korean Won (₩)", true, ',', '.')
    };

    /**
     * Last resolved currency. It is filled only when a context was given and is volatile so every
     * thread sees the latest value. setCurrencyCode overwrites it before the preference write, so
     * a read right after a change already returns the new currency.
     */
    private static volatile CurrencyConfig cachedCurrConfig = null;

    /**
     * With a context and a cached value, returns the cache without touching preferences. Otherwise
     * it reads the saved code (default "IDR"), matches it case-insensitively and falls back to the
     * first entry. A null context skips both the read and the cache, so it yields the IDR entry
     * without storing anything.
     */
    public static CurrencyConfig getCurrencyConfig(android.content.Context ctx) {
        CurrencyConfig fastCached = cachedCurrConfig;
        if (ctx != null && fastCached != null) return fastCached;
        String code = "IDR";
        if (ctx != null) {
            try {
                code = ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE).getString(KEY_SELECTED_CURRENCY, "IDR");
            } catch (Throwable ignored) {}
        }
        // Example: a saved "usd" matches the "USD" entry through equalsIgnoreCase and is cached. A
        // saved code that matches nothing leaves the loop, and the first entry is cached and
        // returned instead.
        for (CurrencyConfig c : SUPPORTED_CURRENCIES) {
            if (c.code.equalsIgnoreCase(code)) {
                if (ctx != null) cachedCurrConfig = c;
                return c;
            }
        }
        if (ctx != null) cachedCurrConfig = SUPPORTED_CURRENCIES[0];
        return SUPPORTED_CURRENCIES[0];
    }

    /**
     * Upper-cases the code and updates the cache only when it names a supported currency;
     * otherwise the cache is left as it was. The upper-cased string is persisted either way, using
     * apply(), which writes asynchronously. A null context or code does nothing.
     */
    public static void setCurrencyCode(android.content.Context ctx, String code) {
        if (ctx == null || code == null) return;
        String upper = code.toUpperCase();
        for (CurrencyConfig c : SUPPORTED_CURRENCIES) {
            if (c.code.equalsIgnoreCase(upper)) {
                cachedCurrConfig = c;
                break;
            }
        }
        try {
            ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE).edit().putString(KEY_SELECTED_CURRENCY, upper).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Guesses whether '.' or ',' is the decimal mark and returns a double. Null input, or text
     * that Double.parseDouble rejects after the rewriting, returns 0.0 instead of throwing, so 0.0
     * can mean either zero or unparseable.
     */
    public static double parseNumberAmount(String str) {
        if (str == null) return 0.0;
        str = str.trim();
        try {
            // When both marks appear, whichever occurs last is the decimal mark. "1.234,56" has
            // its last comma after its last dot, so dots are dropped and the comma becomes a dot,
            // giving 1234.56. "1,234.56" has its commas dropped and also gives 1234.56.
            if (str.contains(",") && str.contains(".")) {
                int lastComma = str.lastIndexOf(',');
                int lastDot = str.lastIndexOf('.');
                if (lastComma > lastDot) {
                    // comma is decimal
                    return Double.parseDouble(str.replace(".", "").replace(',', '.'));
                } else {
                    // dot is decimal
                    return Double.parseDouble(str.replace(",", ""));
                }
            } else if (str.contains(".")) {
                // Dot-only text is grouping when every group after the first has exactly three
                // digits: "1.500.000" gives 1500000, and "1.500" gives 1500, not 1.5. A single dot
                // followed by one or two digits, as in "12.5", stays decimal. Anything else, such
                // as "1.2345", has its dots removed and gives 12345.
                String[] parts = str.split("\\.");
                boolean allGroups3Dot = true;
                if (parts.length > 1) {
                    for (int i = 1; i < parts.length; i++) {
                        if (parts[i].length() != 3) {
                            allGroups3Dot = false;
                            break;
                        }
                    }
                }
                if (allGroups3Dot) {
                    // Assume dot is a grouping separator (like Rp format)
                    return Double.parseDouble(str.replace(".", ""));
                } else if (parts.length == 2 && parts[1].length() <= 2) {
                    // single dot with up to 2 trailing digits is a decimal separator
                    return Double.parseDouble(str);
                } else {
                    return Double.parseDouble(str.replace(".", ""));
                }
            } else if (str.contains(",")) {
                // Comma-only text follows the same rules: "2,500" and "1,000,000" are grouping
                // (2500 and 1000000), "3,75" is decimal (3.75), and "1,2345" loses its comma
                // (12345).
                String[] parts = str.split(",");
                boolean allGroups3Comma = true;
                if (parts.length > 1) {
                    for (int i = 1; i < parts.length; i++) {
                        if (parts[i].length() != 3) {
                            allGroups3Comma = false;
                            break;
                        }
                    }
                }
                if (allGroups3Comma) {
                    // Assume comma is thousand grouping separator
                    return Double.parseDouble(str.replace(",", ""));
                } else if (parts.length == 2 && parts[1].length() <= 2) {
                    // comma with up to 2 trailing digits is a decimal
                    return Double.parseDouble(str.replace(',', '.'));
                } else {
                    return Double.parseDouble(str.replace(",", ""));
                }
            } else {
                // With no separator the text is parsed as it stands, so empty text or letters
                // reach the catch and return 0.0.
                return Double.parseDouble(str);
            }
        } catch (Throwable e) {
            return 0.0;
        }
    }

    /**
     * The symbol always goes directly before the number, with no space. Example: 1500000 with the
     * IDR entry becomes "Rp1.500.000".
     */
    public static String formatCurrency(double val, CurrencyConfig config) {
        String formatted = formatAmountNumber(val, config);
        return config.symbol + formatted;
    }

    public static String formatAmountNumber(double val, CurrencyConfig config) {
        // Whole numbers get no decimal part; fractional values keep up to two digits
        java.text.DecimalFormatSymbols symbols = new java.text.DecimalFormatSymbols(java.util.Locale.US);
        symbols.setGroupingSeparator(config.thousandSep);
        symbols.setDecimalSeparator(config.decimalSep);
        java.text.DecimalFormat df;
        // Integral finite values use "#,##0". Other values use "#,##0.##", which rounds to at most
        // two decimals and drops trailing zeros. With IDR, 1234.5 gives "1.234,5" and 1234.0 gives
        // "1.234". NaN fails the floor equality and takes the second pattern.
        if (val == Math.floor(val) && !Double.isInfinite(val)) {
            df = new java.text.DecimalFormat("#,##0", symbols);
        } else {
            df = new java.text.DecimalFormat("#,##0.##", symbols);
        }
        return df.format(val);
    }

    /**
     * Tests the night bits of the current configuration's uiMode. A null context or any failure
     * reports light. The result feeds both the colours and the pill signature, so a theme change
     * forces the pill row to be rebuilt.
     */
    public static boolean isDarkTheme(android.content.Context ctx) {
        if (ctx == null) return false;
        try {
            int uiMode = ctx.getResources().getConfiguration().uiMode;
            return (uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * A handler on the main looper, created lazily and shared by every UI post in this class. If
     * creating it fails it stays null, and callers skip their posts instead of rendering.
     */
    private static android.os.Handler mainHandler = null;
    private static android.os.Handler getMainHandler() {
        if (mainHandler == null) {
            try { mainHandler = new android.os.Handler(android.os.Looper.getMainLooper()); } catch (Throwable ignored) {}
        }
        return mainHandler;
    }

    /**
     * A null context counts as enabled. Otherwise the flag is read once from preferences (default
     * true) and kept in enabledCache. Later calls never read preferences again, so only setEnabled
     * changes the answer within the process.
     */
    public static boolean isEnabled(android.content.Context context) {
        if (context == null) return true;
        Boolean cached = enabledCache;
        if (cached != null) return cached;
        boolean result = context.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
                .getBoolean(KEY_DYNAMIC_BAR, true);
        enabledCache = result;
        return result;
    }

    /**
     * Null means the flag has not been read yet; the boxed type lets one field hold unknown, on
     * and off.
     */
    private static volatile Boolean enabledCache = null;

    /**
     * Sets the cache first, so the next render sees the new value at once, then persists it with
     * apply(). A null context is ignored entirely, cache included.
     */
    public static void setEnabled(android.content.Context context, boolean enabled) {
        if (context == null) return;
        enabledCache = enabled;
        context.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_DYNAMIC_BAR, enabled).apply();
    }

    /**
     * Passes each switch change to setEnabled with the context captured at construction. It posts
     * no render, so the bar changes on the next refresh.
     */
    public static class SettingToggleListener implements android.widget.CompoundButton.OnCheckedChangeListener {
        private final android.content.Context ctx;
        public SettingToggleListener(android.content.Context ctx) {
            this.ctx = ctx;
        }
        @Override
        public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
            setEnabled(ctx, isChecked);
        }
    }

    /**
     * Builds the settings block in code: a switch for the bar, and a row with a label and a
     * currency spinner. Returns null for a null context. Sizes are in dp scaled by display
     * density; for example, 16 dp at density 2.75 gives 44 px of padding.
     */
    public static android.view.View createSettingView(android.content.Context ctx) {
        if (ctx == null) return null;
        
        android.widget.LinearLayout layout = new android.widget.LinearLayout(ctx);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        float density = ctx.getResources().getDisplayMetrics().density;
        int p = (int)(16 * density);
        int v = (int)(8 * density);
        layout.setPadding(p, v, p, v);

        android.widget.Switch sw = new android.widget.Switch(ctx);
        sw.setText("Bilah Dinamis Cerdas (Dynamic Bar)");
        sw.setTextColor(android.graphics.Color.WHITE);
        sw.setTextSize(14f);
        sw.setChecked(isEnabled(ctx));
        sw.setOnCheckedChangeListener(new SettingToggleListener(ctx));
        layout.addView(sw);

        // Currency Dropdown Picker
        android.widget.LinearLayout spinLayout = new android.widget.LinearLayout(ctx);
        spinLayout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        spinLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        spinLayout.setPadding(0, (int)(10 * density), 0, (int)(4 * density));

        android.widget.TextView tvCur = new android.widget.TextView(ctx);
        tvCur.setText("Mata Uang Default:");
        tvCur.setTextColor(android.graphics.Color.WHITE);
        tvCur.setTextSize(13f);
        android.widget.LinearLayout.LayoutParams lpTv = new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        tvCur.setLayoutParams(lpTv);
        spinLayout.addView(tvCur);

        // Spinner entries follow the SUPPORTED_CURRENCIES order as "CODE (symbol)". The
        // preselected index is the entry whose code matches the current config, or 0 when none
        // does.
        android.widget.Spinner spinner = new android.widget.Spinner(ctx);
        java.util.List<String> currNames = new java.util.ArrayList<>();
        int selIndex = 0;
        String curCode = getCurrencyConfig(ctx).code;
        for (int i = 0; i < SUPPORTED_CURRENCIES.length; i++) {
            currNames.add(SUPPORTED_CURRENCIES[i].code + " (" + SUPPORTED_CURRENCIES[i].symbol + ")");
            if (SUPPORTED_CURRENCIES[i].code.equalsIgnoreCase(curCode)) {
                selIndex = i;
            }
        }
        android.widget.ArrayAdapter<String> spinAdapt = new android.widget.ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, currNames);
        spinner.setAdapter(spinAdapt);
        // The selection is set before the listener is attached, so setup itself saves nothing. If
        // the listener is later told about this initial position, it only re-saves the code
        // already in use.
        spinner.setSelection(selIndex);
        spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                // The bounds check guards the direct index into SUPPORTED_CURRENCIES. The chosen
                // code goes through setCurrencyCode, which updates the cache and the preferences
                // together.
                if (position >= 0 && position < SUPPORTED_CURRENCIES.length) {
                    setCurrencyCode(ctx, SUPPORTED_CURRENCIES[position].code);
                }
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
        spinLayout.addView(spinner);
        layout.addView(spinLayout);

        return layout;
    }

    /**
     * Removes whitespace and hyphens, then accepts "+62", "62" or "0", followed by 8 and then 8 to
     * 12 more digits. The match is returned in the 62 form without a plus. Example:
     * "0812-3456-7890" becomes "6281234567890". Anything else returns null.
     */
    public static String detectValidIndonesianPhone(String text) {
        if (text == null) return null;
        String clean = text.trim().replaceAll("[\\s\\-]+", "");
        if (clean.matches("^(?:\\+?62|0)8[0-9]{8,12}$")) {
            if (clean.startsWith("+")) clean = clean.substring(1);
            if (clean.startsWith("0")) clean = "62" + clean.substring(1);
            return clean;
        }
        return null;
    }

    /**
     * Base pill. fullText is what gets inserted or opened, label is what the chip shows, type is a
     * string tag that selects the colours and the click handling, and timestamp records creation
     * time for the copy expiry. The base execute does nothing; copy, link and phone pills are
     * handled by type in onPillClick.
     */
    public static class CopiedPill {
        public String fullText;
        public String label;
        public String type; 
        public long timestamp;

        public CopiedPill(String fullText, String label, String type) {
            this.fullText = fullText;
            this.label = label;
            this.type = type;
            this.timestamp = System.currentTimeMillis();
        }

        public void execute(android.inputmethodservice.InputMethodService service, android.view.inputmethod.InputConnection ic) {
        }
    }

    /**
     * One evaluation yields two of these. With replaceAll false the result text is appended after
     * the expression; with replaceAll true the formula is deleted first and the raw result is
     * committed in its place.
     */
    public static class MathPill extends CopiedPill {
        public int deleteLength;
        public String textToCommit;
        public boolean replaceAll;

        public MathPill(String formulaResult, String label, int deleteLength, String textToCommit, boolean replaceAll) {
            super(formulaResult, label, "math_calc");
            this.deleteLength = deleteLength;
            this.textToCommit = textToCommit;
            this.replaceAll = replaceAll;
        }

        @Override
        public void execute(android.inputmethodservice.InputMethodService service, android.view.inputmethod.InputConnection ic) {
            if (ic != null) {
                if (replaceAll) {
                    // Removes deleteLength characters before the cursor, the formula length the
                    // evaluator reported, then commits the result where they were.
                    ic.deleteSurroundingText(deleteLength, 0);
                    ic.commitText(textToCommit, 1);
                } else {
                    ic.commitText(textToCommit, 1);
                }
            }
        }
    }

    /**
     * Replaces the whole matched "<amount> [tag]//<people>" text (deleteLength is the match
     * length) with the formatted split text.
     */
    public static class SplitBillPill extends CopiedPill {
        public int deleteLength;
        public String replacement;

        public SplitBillPill(String originalTextMatch, String label, int deleteLength, String replacement) {
            super(originalTextMatch, label, "split_bill");
            this.deleteLength = deleteLength;
            this.replacement = replacement;
        }

        @Override
        public void execute(android.inputmethodservice.InputMethodService service, android.view.inputmethod.InputConnection ic) {
            if (ic != null) {
                ic.deleteSurroundingText(deleteLength, 0);
                ic.commitText(replacement, 1);
            }
        }
    }

    /**
     * Shared by the currency_rp, currency_num and currency_conv pills. The type is passed through
     * so that colours and removal differ, but every one of them deletes the matched amount and
     * commits its own text.
     */
    public static class CurrencyPill extends CopiedPill {
        public int deleteLength;
        public String textToCommit;

        public CurrencyPill(String textToCommit, String label, String type, int deleteLength) {
            super(textToCommit, label, type);
            this.deleteLength = deleteLength;
            this.textToCommit = textToCommit;
        }

        @Override
        public void execute(android.inputmethodservice.InputMethodService service, android.view.inputmethod.InputConnection ic) {
            if (ic != null) {
                ic.deleteSurroundingText(deleteLength, 0);
                ic.commitText(textToCommit, 1);
            }
        }
    }

    /**
     * Swaps the matched unit expression, deleteLength characters before the cursor, for the
     * converted text.
     */
    public static class UnitConverterPill extends CopiedPill {
        public int deleteLength;
        public String convertedText;

        public UnitConverterPill(String convertedText, String label, int deleteLength) {
            super(convertedText, label, "unit_converter");
            this.deleteLength = deleteLength;
            this.convertedText = convertedText;
        }

        @Override
        public void execute(android.inputmethodservice.InputMethodService service, android.view.inputmethod.InputConnection ic) {
            if (ic != null) {
                ic.deleteSurroundingText(deleteLength, 0);
                ic.commitText(convertedText, 1);
            }
        }
    }

    /**
     * Runs any Runnable. The label doubles as fullText, so the pill signature stays stable for the
     * same label. A null action makes the click do nothing apart from removing the pill.
     */
    public static class ActionPill extends CopiedPill {
        public Runnable action;

        public ActionPill(String label, Runnable action) {
            super(label, label, "action");
            this.action = action;
        }

        @Override
        public void execute(android.inputmethodservice.InputMethodService service, android.view.inputmethod.InputConnection ic) {
            if (action != null) {
                action.run();
            }
        }
    }

    /**
     * State for the copy pill: the pill itself, the pending expiry callback (kept so a new copy
     * can cancel the old timer), and the last accepted trimmed text, which stops the same clip
     * from being recorded twice in a row.
     */
    private static CopiedPill recentCopyPill = null;
    private static CopyExpireRunnable currentExpireRunnable = null;
    private static String lastRecordedCopyText = "";

    /**
     * Turns a copied text into one pill, testing in a fixed order: phone number, then link, then
     * email, then plain text. Blank text, either remote switch turned off, or the same text as the
     * last accepted copy is ignored. A null service skips the remote check but still stores the
     * pill; refreshPillsUI then returns early for null.
     */
    public static synchronized void recordNewlyCopiedText(android.inputmethodservice.InputMethodService service, String text) {
        if (text == null || text.trim().isEmpty()) return;
        if (service != null) {
            if (!RemoteControlManager.isFeatureEnabled(service, "clip")
                    || !RemoteControlManager.isFeatureEnabled(service, "dynamic_bar")) {
                return;
            }
        }
        String trimmed = text.trim();
        // Only the last accepted text is compared, so copying A, then B, then A records all three.
        if (trimmed.equals(lastRecordedCopyText)) return;
        lastRecordedCopyText = trimmed;

        String phone = detectValidIndonesianPhone(trimmed);
        if (phone != null) {
            recentCopyPill = new CopiedPill(phone, "💬 WA (" + phone + ")", "wa");
        } else if (trimmed.startsWith("http://") || trimmed.startsWith("https://") || trimmed.matches("^[a-zA-Z0-9.-]+\\.(com|id|org|net|co\\.id|me|io)(/.*)?$")) {
            String short_link = trimmed;
            if (short_link.length() > 18) short_link = short_link.substring(0, 16) + "…";
            recentCopyPill = new CopiedPill(trimmed, "🔗 " + short_link, "link");
        } else if (trimmed.matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")) {
            recentCopyPill = new CopiedPill(trimmed, "✉️ " + trimmed, "email");
        } else {
            // Runs of whitespace collapse to single spaces for the label only; fullText keeps the
            // trimmed original. Over 14 characters, the label keeps 12 plus an ellipsis.
            String shortText = trimmed.replaceAll("\\s+", " ");
            if (shortText.length() > 14) {
                shortText = shortText.substring(0, 12) + "…";
            }
            recentCopyPill = new CopiedPill(trimmed, "📋 " + shortText, "text");
        }

        // Restarts the expiry timer. The previous callback is removed first, so only the newest
        // copy's 30 s window applies.
        android.os.Handler mh = getMainHandler();
        if (mh != null) {
            if (currentExpireRunnable != null) {
                mh.removeCallbacks(currentExpireRunnable);
            }
            currentExpireRunnable = new CopyExpireRunnable(service);
            mh.postDelayed(currentExpireRunnable, COPY_EXPIRE_TIMEOUT);
        }

        manualToolbarLock = false; // Lepas kunci toolbar manual agar pill salinan bisa tampil
        refreshPillsUI(service);
    }

    public static void recordCopiedText(android.inputmethodservice.InputMethodService service, String text) {
        recordNewlyCopiedText(service, text);
    }

    /**
     * Clears whichever copy pill is current when it fires, not the pill it was created for. That
     * is why recordNewlyCopiedText removes the previous runnable before posting a new one.
     */
    public static class CopyExpireRunnable implements Runnable {
        private final android.inputmethodservice.InputMethodService service;
        public CopyExpireRunnable(android.inputmethodservice.InputMethodService service) {
            this.service = service;
        }
        @Override
        public void run() {
            recentCopyPill = null;
            refreshPillsUI(service);
        }
    }

    /**
     * The shared list of computed and quick-action pills. renderDynamicBarUI reads it;
     * applyCursorChipsWithSampledText, updateCandidates, onStartInput and the click handlers
     * rewrite it. It is a plain ArrayList with no synchronisation.
     */
    private static final java.util.List<CopiedPill> cursorChips = new java.util.ArrayList<>();
    /**
     * The last sample of text before the cursor that was applied. Each new sample is compared with
     * it to infer typing and deletions, and updateCandidates reuses it while a background sample
     * is under 120 ms old.
     */
    private static String lastSeenEditorText = "";

    private static final Pattern SPLIT_BILL_PATTERN = Pattern.compile("(\\d{3,12})//(\\d{1,3})$");

    /**
     * Anchored at the end of the sample: an amount with optional '.' or ',' groups, an optional 2
     * to 6 letter tag, then "//" and 1 to 3 digits of people. Example: "makan 150.000 idr//3"
     * yields "150.000", "idr" and "3", and the part replaced is "150.000 idr//3".
     */
    private static final Pattern SPLIT_BILL_TAG_PATTERN = Pattern.compile("(\\d+(?:[.,]\\d+)*)\\s*([A-Za-z]{2,6})?\\s*//(\\d{1,3})$");
    
    /**
     * A word begins with an ASCII letter and continues with letters, digits, '_' or '-'. Only such
     * a token is deleted and replaced by a suggested word, or remembered as lastDeletedHintWord.
     */
    private static final Pattern WORD_PREFIX_PATTERN = Pattern.compile("^[A-Za-z][A-Za-z0-9_-]*$");

    /**
     * On delete, remembers the current prefix as the seed for empty-prefix suggestions, resets the
     * forward-typing counter, opens the 8 s hint window when any undo or redo is possible, and
     * schedules a chip update. The re-sample is posted, so currentPrefix still holds the word as
     * it was before this delete.
     */
    public static void onKeyDelete(android.inputmethodservice.InputMethodService service) {
        if (service == null) return;
        try {
            android.view.inputmethod.InputConnection ic = service.getCurrentInputConnection();
            if (ic != null) {
                if (!currentPrefix.isEmpty()
                        && WORD_PREFIX_PATTERN.matcher(currentPrefix).matches()) {
                    lastDeletedHintWord = currentPrefix;
                }
                forwardCharsSinceDelete = 0;
                // Show the undo/redo hint for 8 s after a delete
                if (TextHistoryManager.canUndo() || TextHistoryManager.canRedo()
                        || UndoRedoHelper.canUndo() || UndoRedoHelper.canRedo()) {
                    undoHintUntilMs = System.currentTimeMillis() + 8000L;
                }
                postUpdateCursorChips(service, ic);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Appends without posting a render and without a duplicate check; null is ignored.
     */
    public static void addQuickActionPill(CopiedPill pill) {
        if (pill != null) {
            cursorChips.add(pill);
        }
    }

    /**
     * Wraps the action in an ActionPill, appends it and posts a render. An action pill is not a
     * smart chip, so it shows only when no smart chip and no candidates are present, and then only
     * among at most three mixed pills.
     */
    public static void addChip(android.inputmethodservice.InputMethodService service, String label, Runnable action) {
        CopiedPill pill = new ActionPill(label, action);
        addQuickActionPill(pill);
        refreshPillsUI(service);
    }

    /**
     * Drops every pill and candidate and empties the container at once. Resetting lastPillsSig
     * makes the next populate rebuild even for an identical list. It does not switch panels; the
     * next render decides.
     */
    public static void clearChips() {
        recentCopyPill = null;
        cursorChips.clear();
        currentCandidates.clear();
        currentPrefix = "";
        lastPillsSig = "";
        if (pillsContainer != null) {
            pillsContainer.removeAllViews();
        }
    }

    /**
     * References to the views built by ensureUnifiedHostAttached. They stay null until the first
     * attach and are all replaced together whenever the slot is rebuilt.
     */
    private static TextView tvCandidateLeft = null;
    private static TextView tvCandidateCenter = null;
    private static TextView tvCandidateRight = null;
    private static View divider1 = null;
    private static View divider2 = null;
    private static View divider3 = null;
    private static android.widget.TextView btnToolbarIcon = null;
    private static HorizontalScrollView pillsWrapper = null;
    private static LinearLayout pillsContainer = null;

    /**
     * The word being completed and up to three candidates for it. An empty prefix with candidates
     * present means next-word suggestions after a separator.
     */
    private static String currentPrefix = "";
    private static final java.util.List<String> currentCandidates = new java.util.ArrayList<>();

    /**
     * Reads the field named "toolbar" by reflection on the service's runtime class.
     * getDeclaredField does not search superclasses, so the field must be declared on that class
     * itself. Any failure, including a value that is not a View, returns null.
     */
    public static View getToolbarView(android.inputmethodservice.InputMethodService service) {
        if (service == null) return null;
        try {
            java.lang.reflect.Field toolbarField = service.getClass().getDeclaredField("toolbar");
            toolbarField.setAccessible(true);
            return (View) toolbarField.get(service);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Hides the service's "strip" view whatever is requested; forPredictions is not read.
     */
    public static void onStripVisibilityRequested(android.inputmethodservice.InputMethodService service, boolean forPredictions) {
        if (service == null) return;
        try {
            java.lang.reflect.Field stripField = service.getClass().getDeclaredField("strip");
            stripField.setAccessible(true);
            View strip = (View) stripField.get(service);
            if (strip != null) {
                strip.setVisibility(View.GONE);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Never renders inline: each call posts a RefreshPillsRunnable to the main handler, so several
     * calls in one event each queue a render. The diff gates in the two populate methods keep
     * repeated renders cheap.
     */
    public static void refreshPillsUI(android.inputmethodservice.InputMethodService service) {
        if (service == null) return;
        android.os.Handler mh = getMainHandler();
        if (mh == null) return;
        mh.post(new RefreshPillsRunnable(service));
    }

    public static class RefreshPillsRunnable implements Runnable {
        private final android.inputmethodservice.InputMethodService service;
        public RefreshPillsRunnable(android.inputmethodservice.InputMethodService service) {
            this.service = service;
        }
        @Override
        public void run() {
            renderDynamicBarUI(service);
        }
    }

    private static LinearLayout candidatesLayout = null;

    /**
     * The FrameLayout added to the toolbar's parent, stacking the candidate row and the pill
     * scroller. It is hidden only while the toolbar panel is active.
     */
    private static FrameLayout dynamicSlot = null;

    public static void checkClipboardPanelEntities(android.inputmethodservice.InputMethodService service) {
    }

    /**
     * Opens a chat link for the given digits with ACTION_VIEW in a new task. Returns false for
     * null or empty input, shows a toast when no activity can handle the intent, and returns false
     * without a message on any other exception.
     */
    public static boolean openWhatsApp(android.content.Context context, String phone) {
        if (context == null || phone == null || phone.isEmpty()) return false;
        try {
            String url = "https://wa.me/" + phone;
            android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            android.widget.Toast.makeText(context, "WhatsApp tidak terinstal", android.widget.Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean openBrowser(android.content.Context context, String url) {
        if (context == null || url == null) return false;
        try {
            String finalUrl = url;
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                finalUrl = "https://" + url;
            }
            android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(finalUrl));
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Takes the word from the tapped TextView, so exactly what is shown gets committed. It deletes
     * currentPrefix's length before the cursor, commits the word plus a space through
     * CommitDispatcher, passes it to both learners, then clears the prefix and candidates. For
     * prefix "tomo" and word "tomorrow", four characters are removed and "tomorrow " is committed.
     */
    private static void onCandidateClick(android.inputmethodservice.InputMethodService service, int index) {
        if (service == null) return;
        String word = "";
        if (index == 0 && tvCandidateLeft != null) {
            word = tvCandidateLeft.getText().toString();
        } else if (index == 1 && tvCandidateCenter != null) {
            word = tvCandidateCenter.getText().toString();
        } else if (index == 2 && tvCandidateRight != null) {
            word = tvCandidateRight.getText().toString();
        }
        if (word.isEmpty()) return;

        android.view.inputmethod.InputConnection ic = service.getCurrentInputConnection();
        if (ic != null) {
            int deleteLen = currentPrefix.length();
            if (deleteLen > 0) {
                ic.deleteSurroundingText(deleteLen, 0);
            }
            CommitDispatcher.dispatchCommit(service, word + " ");
            UserDictionaryHelper.learnWord(service, word);
            QuickProfileAutoFillHelper.learnText(service, word);
        }
        currentPrefix = "";
        currentCandidates.clear();
        refreshPillsUI(service);
    }

    /**
     * The listener is cleared before cancelling, so a stale listener cannot react to the cancel.
     * Cancelling also discards any pending withEndAction, such as a HideOutgoingRunnable.
     */
    private static void cancelAnim(View v) {
        if (v == null) return;
        try {
            v.animate().setListener(null);
            v.animate().cancel();
        } catch (Throwable ignored) {}
    }

    /** Incoming panel slide duration. */
    private static final long MODE_SWITCH_ANIM_MS = 115L;
    /** Outgoing panel slide duration. */
    private static final long MODE_HIDE_COMMIT_DELAY_MS = 100L;
    /** Last active mode for which we actively managed panel state. */
    private static int activeMode = MODE_TOOLBAR;
    /** Monotonic token matched against panel animation end callbacks. */
    private static int modeTransitionGen = 0;

    private static View getViewForMode(int mode, View toolbar, View candidates, View pills) {
        if (mode == MODE_CANDIDATES) return candidates;
        if (mode == MODE_PILLS) return pills;
        return toolbar;
    }

    /**
     * Brute-force visibility reset:
     * keep target visible, force all non-target panels hidden.
     */
    private static void enforceExclusiveMode(View toolbar, View candidates, View pills, int targetMode) {
        // The slot is hidden only in toolbar mode, so an empty slot never covers the toolbar.
        if (dynamicSlot != null) {
            dynamicSlot.setVisibility(targetMode == MODE_TOOLBAR ? View.GONE : View.VISIBLE);
        }
        // Every panel loses its running animation and returns to translation 0 and alpha 1, so the
        // next animated switch starts from a clean state. Only visibility differs between the
        // target and the rest.
        final View them[] = new View[] { toolbar, candidates, pills };
        final View target = getViewForMode(targetMode, toolbar, candidates, pills);
        for (View v : them) {
            if (v == null) continue;
            cancelAnim(v);
            if (v == target) {
                v.setVisibility(View.VISIBLE);
                v.setTranslationX(0f);
                v.setAlpha(1f);
            } else {
                v.setVisibility(View.GONE);
                v.setTranslationX(0f);
                v.setAlpha(1f);
            }
        }
    }

    /**
     * After the host rebuilds its toolbar: reattaches the slot if the parent changed, restores
     * activeMode without animation so the new toolbar is hidden again while another panel is
     * active, then posts a render.
     */
    public static void onToolbarRebuilt(android.inputmethodservice.InputMethodService service) {
        if (service == null) return;
        ensureUnifiedHostAttached(service);
        View toolbar = getToolbarView(service);
        enforceExclusiveMode(toolbar, candidatesLayout, pillsWrapper, activeMode);
        refreshPillsUI(service);
    }

    /**
     * Switch between the three exclusive panels (Toolbar / Candidates / Pills)
     * with a horizontal slide-swap animation. Only the incoming panel and the
     * outgoing panel are touched — all other panels are moved to GONE
     * immediately to avoid flicker from stale leftover animations.
     */
    private static void switchMode(android.inputmethodservice.InputMethodService service, int newMode, boolean animate) {
        if (service == null) return;
        View toolbar = getToolbarView(service);
        View candidates = candidatesLayout;
        View pills = pillsWrapper;

        View target = getViewForMode(newMode, toolbar, candidates, pills);
        // A missing target view, for example a toolbar that reflection could not find, aborts the
        // switch before activeMode changes.
        if (target == null) return;

        // A render that asks for the current mode in the middle of a slide finishes the slide at
        // once. enforceExclusiveMode cancels both animations, and with them their end actions.
        if (activeMode == newMode) {
            // Already in desired mode: invalidate pending transitions and enforce.
            modeTransitionGen++;
            enforceExclusiveMode(toolbar, candidates, pills, newMode);
            return;
        }

        // activeMode is updated before the animation starts, so a second call during the slide
        // treats the incoming panel as the current one.
        View outgoing = getViewForMode(activeMode, toolbar, candidates, pills);
        activeMode = newMode;
        // The token handed to HideOutgoingRunnable. Every later switch increments it, so only the
        // newest transition's end action may hide its outgoing panel.
        final int gen = ++modeTransitionGen;

        if (!animate || outgoing == null || outgoing == target) {
            enforceExclusiveMode(toolbar, candidates, pills, newMode);
            return;
        }

        // Hard pre-clean to remove stale off-screen/hidden leftovers from
        // previous mode changes before starting the new transition.
        cancelAnim(toolbar);
        cancelAnim(candidates);
        cancelAnim(pills);
        for (View v : new View[] { toolbar, candidates, pills }) {
            if (v == null || v == target || v == outgoing) continue;
            v.setVisibility(View.GONE);
            v.setTranslationX(0f);
            v.setAlpha(1f);
        }
        if (dynamicSlot != null) dynamicSlot.setVisibility(View.VISIBLE);

        // The slide distance is the outgoing panel's width. Before the first layout that width is
        // 0, so 600 px is used instead.
        int w = outgoing.getWidth();
        if (w <= 0) w = 600;
        // Entering candidates or pills brings the new panel in from the left and pushes the old
        // one to the right; returning to the toolbar does the reverse. With w = 1080, the target
        // starts at -1080 and the outgoing panel ends at +1080.
        final boolean leftDir = newMode != MODE_TOOLBAR;
        final float targetFrom = leftDir ? -w : w;

        target.setVisibility(View.VISIBLE);
        // bringToFront raises the incoming panel within its own parent so it draws over the fading
        // one. When the toolbar is the target, that parent is the host, not the slot.
        target.bringToFront();
        target.setAlpha(0f);
        target.setTranslationX(targetFrom);

        target.animate()
                .translationX(0f)
                .alpha(1f)
                .setDuration(MODE_SWITCH_ANIM_MS)
                .withLayer()
                .setInterpolator(new DecelerateInterpolator(1.6f))
                .start();

        // The outgoing slide takes 100 ms against 115 ms for the incoming one, so the old panel
        // has faded before the new one settles. HideOutgoingRunnable then sets it to GONE and
        // restores its translation and alpha.
        outgoing.animate()
                .translationX(-targetFrom)
                .alpha(0f)
                .setDuration(MODE_HIDE_COMMIT_DELAY_MS)
                .withLayer()
                .setInterpolator(new DecelerateInterpolator(1.6f))
                .withEndAction(new HideOutgoingRunnable(outgoing, newMode, gen))
                .start();
    }

    /**
     * Dispatches on the pill's type string. Pushed word pills only execute. Undo and redo pills
     * execute, are removed and trigger a recompute. Computed, autofill and action pills execute
     * and are removed. Phone, link and other copy pills act and then clear recentCopyPill.
     */
    private static void onPillClick(android.inputmethodservice.InputMethodService service, CopiedPill pill) {
        if (service == null || pill == null) return;
        android.view.inputmethod.InputConnection ic = service.getCurrentInputConnection();

        if ("pushed_cand".equals(pill.type)) {
            pill.execute(service, ic);
            return;
        }
        // The incognito pill only shows the mode; its text is not for the field.
        if ("priv".equals(pill.type)) return;

        // Undo and redo share the "undo_action" type. After executing, the chips are recomputed at
        // once from the editor, and that recompute also posts the render.
        if ("undo_action".equals(pill.type)) {
            pill.execute(service, ic);
            cursorChips.remove(pill);
            updateCursorChips(service, ic);
            return;
        }

        if ("split_bill".equals(pill.type) || "currency_rp".equals(pill.type) || "currency_num".equals(pill.type) || "currency_conv".equals(pill.type) || "unit_converter".equals(pill.type) || "math_calc".equals(pill.type) || "autofill".equals(pill.type) || "action".equals(pill.type)) {
            pill.execute(service, ic);
            cursorChips.remove(pill);
        } else if ("wa".equals(pill.type)) {
            // A phone pill inserts no text; it only opens the chat link for the normalised number.
            openWhatsApp(service, pill.fullText);
            recentCopyPill = null;
        } else if ("link".equals(pill.type)) {
            // A link is inserted into the field whenever an input connection exists; it is opened
            // in a browser only when there is none.
            if (ic != null) {
                ic.commitText(pill.fullText, 1);
            } else {
                openBrowser(service, pill.fullText);
            }
            recentCopyPill = null;
        } else {
            // Text and email pills insert fullText, the untruncated trimmed copy, not the label.
            if (ic != null) {
                ic.commitText(pill.fullText, 1);
            }
            recentCopyPill = null;
        }
        refreshPillsUI(service);
    }

    @SuppressWarnings("unused")
    public static boolean handleChipClick(android.content.Context context,
                                          android.view.inputmethod.InputConnection ic,
                                          String target) {
        return false;
    }

    /**
     * Returns plain labels: undo and redo first where allowed, then dictionary words. A word-like
     * prefix gets prefix suggestions; an empty or non-word prefix gets top suggestions. The
     * dictionary lists are appended as returned, with no duplicate check or cap on the total.
     */
    @SuppressWarnings("unused")
    public static java.util.List<String> buildUndoRedoPushedLabels(android.content.Context context,
                                                                   String prefix,
                                                                   boolean canUndo,
                                                                   boolean canRedo) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (canUndo) out.add("↶ Undo Teks");
        if (canRedo) out.add("↷ Redo Teks");
        String p = prefix != null ? prefix.trim() : "";
        if (!p.isEmpty() && WORD_PREFIX_PATTERN.matcher(p).matches()) {
            java.util.List<String> suggestions = UserDictionaryHelper.getSuggestions(context, p, 3);
            if (suggestions != null) out.addAll(suggestions);
        } else {
            java.util.List<String> topSuggestions = UserDictionaryHelper.getTopSuggestionsForEmpty(context, p, 3);
            if (topSuggestions != null) out.addAll(topSuggestions);
        }
        return out;
    }

    /**
     * Holds the service and connection through weak references, so a queued update does not keep
     * them reachable. It clears pendingCursorRunnable first and skips the update when either
     * reference is gone.
     */
    private static class PostCursorChipsRunnable implements Runnable {
        private final java.lang.ref.WeakReference<android.inputmethodservice.InputMethodService> serviceRef;
        private final java.lang.ref.WeakReference<android.view.inputmethod.InputConnection> icRef;
        PostCursorChipsRunnable(android.inputmethodservice.InputMethodService s, android.view.inputmethod.InputConnection ic) {
            this.serviceRef = new java.lang.ref.WeakReference<>(s);
            this.icRef = new java.lang.ref.WeakReference<>(ic);
        }
        @Override public void run() {
            pendingCursorRunnable = null;
            android.inputmethodservice.InputMethodService s = serviceRef.get();
            android.view.inputmethod.InputConnection ic = icRef.get();
            if (s != null && ic != null) {
                updateCursorChips(s, ic);
            }
        }
    }

    /**
     * Sets the host background from keyboard_prefs. Glass applies when barStyle is 1 (the
     * default), an image or video background is set, keyStyle is 2, or keyAlpha is below 98.
     * keyStyle 2 without barStyle 1 gets a tinted rounded shape with a thin border; every other
     * glass case gets full transparency.
     */
    private static void ensureTransparentPillBackground(android.content.Context ctx, ViewGroup host) {
        if (ctx == null || host == null) return;
        try {
            android.content.SharedPreferences sp =
                ctx.getSharedPreferences("keyboard_prefs", android.content.Context.MODE_PRIVATE);
            int barStyle  = sp.getInt("barStyle", 1); // default: barStyle=1
            boolean themeImg  = sp.getBoolean("themeImage", false);
            boolean videoBg   = sp.getBoolean("videoBg", false);
            int keyStyle      = sp.getInt("keyStyle", 0);
            // Also treat as glass when global keyAlpha is lowered (slider < 98%)
            int keyAlpha      = sp.getInt("keyAlpha", 100);
            boolean isGlass   = (barStyle == 1) || themeImg || videoBg
                                || (keyStyle == 2) || (keyAlpha < 98);
            if (!isGlass) return; // dark style — let toolbar's own bg show
            if (keyStyle == 2 && barStyle != 1) {
                android.content.res.Resources res = ctx.getResources();
                float density = res.getDisplayMetrics().density;
                // Faint white glass tint with a subtle border
                android.graphics.drawable.GradientDrawable gd =
                    new android.graphics.drawable.GradientDrawable();
                gd.setColor(0x22FFFFFF);
                gd.setCornerRadius(16f * density);
                // The border is at least 1 px: density 0.75 still gives 1 px, and density 3 gives
                // 3 px.
                gd.setStroke((int) Math.max(1f, density), 0x38FFFFFF);
                host.setBackground(gd);
            } else {
                // Fully transparent so the host blends with the glass / image bg
                host.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Attaches the dynamic slot to the toolbar's parent; if it is already there, only the
     * background is reapplied. If the parent changed, the slot is detached and a new set of panels
     * and views is built, replacing every static view reference at once. A host that is not a
     * ViewGroup lands in the catch.
     */
    private static void ensureUnifiedHostAttached(android.inputmethodservice.InputMethodService service) {
        if (service == null) return;
        try {
            View tb = getToolbarView(service);
            if (tb == null) return;
            final ViewGroup host = (ViewGroup) tb.getParent();
            if (host == null) return;
            // Clipping on the host keeps the sliding panels from drawing outside the bar while
            // they are translated.
            host.setClipChildren(true);
            host.setClipToPadding(true);

            // Apply transparent bg so pill host blends with the glass / image bg
            ensureTransparentPillBackground(service, host);

            // Ensure the always-present strip stays hidden
            try {
                java.lang.reflect.Field stripField = service.getClass().getDeclaredField("strip");
                stripField.setAccessible(true);
                View strip = (View) stripField.get(service);
                if (strip != null) strip.setVisibility(View.GONE);
            } catch (Throwable ignored) {}

            if (dynamicSlot != null) {
                if (dynamicSlot.getParent() == host) {
                    // Slot already attached — just re-apply background in case theme changed
                    ensureTransparentPillBackground(service, host);
                    return;
                }
                // A View can have only one parent, so a slot still attached to an old host is
                // removed before the rebuild.
                if (dynamicSlot.getParent() != null) {
                    try {
                        ((ViewGroup) dynamicSlot.getParent()).removeView(dynamicSlot);
                    } catch (Exception ignored) {}
                }
            }
            float density = service.getResources().getDisplayMetrics().density;

            dynamicSlot = new FrameLayout(service);
            dynamicSlot.setClipChildren(true);
            dynamicSlot.setClipToPadding(true);
            FrameLayout.LayoutParams slotP = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dynamicSlot.setLayoutParams(slotP);

            // ---- Panel 1 — Suggestions -----------------------------------------------
            candidatesLayout = new LinearLayout(service);
            candidatesLayout.setOrientation(LinearLayout.HORIZONTAL);
            candidatesLayout.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout.LayoutParams clP = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            candidatesLayout.setLayoutParams(clP);
            candidatesLayout.setVisibility(View.GONE);

            // New candidate views start blank, so the diff gate must apply words and colours again.
            lastCandW1 = null;
            lastCandW2 = null;
            lastCandW3 = null;
            // Zero never equals any of the parsed colour values, so the first populate after a
            // rebuild sees a theme flip and colours the new views.
            lastCandTextColor = 0;
            lastCandDividerColor = 0;
            tvCandidateLeft = createCandidateTextView(service, 0, 1.0f);
            candidatesLayout.addView(tvCandidateLeft);
            divider1 = createHairlineDivider(service, density);
            candidatesLayout.addView(divider1);
            // The centre slot weighs 1.08 against 1.0 for each side, so it gets slightly more of
            // the width left after the dividers and the button: of 300 px, about 105 px against
            // 97.4 px for each side.
            tvCandidateCenter = createCandidateTextView(service, 1, 1.08f);
            candidatesLayout.addView(tvCandidateCenter);
            divider2 = createHairlineDivider(service, density);
            candidatesLayout.addView(divider2);
            tvCandidateRight = createCandidateTextView(service, 2, 1.0f);
            candidatesLayout.addView(tvCandidateRight);
            divider3 = createHairlineDivider(service, density);
            candidatesLayout.addView(divider3);

            // The trailing "⋯" button calls toggleToolbarCandidates. It lives only in the
            // candidate row.
            btnToolbarIcon = new android.widget.TextView(service);
            btnToolbarIcon.setText("⋯");
            btnToolbarIcon.setTextSize(16f);
            btnToolbarIcon.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams btnP =
                new LinearLayout.LayoutParams((int)(32 * density), ViewGroup.LayoutParams.MATCH_PARENT);
            btnToolbarIcon.setLayoutParams(btnP);
            btnToolbarIcon.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    toggleToolbarCandidates(service);
                }
            });
            candidatesLayout.addView(btnToolbarIcon);
            dynamicSlot.addView(candidatesLayout);

            // ---- Panel 2 — Pills (HorizontalScrollView) ---------------------------------
            pillsWrapper = new HorizontalScrollView(service);
            pillsWrapper.setHorizontalScrollBarEnabled(false);
            pillsWrapper.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // fillViewport lets a short pill row stretch to the scroller's width, while the inner
            // row wraps its content so a long row scrolls horizontally.
            pillsWrapper.setFillViewport(true);
            pillsWrapper.setVisibility(View.GONE);

            pillsContainer = new LinearLayout(service);
            pillsContainer.setOrientation(LinearLayout.HORIZONTAL);
            pillsContainer.setGravity(Gravity.CENTER_VERTICAL);
            pillsContainer.setPadding((int)(4*density), 0, (int)(4*density), 0);
            HorizontalScrollView.LayoutParams plP =
                new HorizontalScrollView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            pillsWrapper.addView(pillsContainer, plP);
            dynamicSlot.addView(pillsWrapper);

            // Both panels start GONE; nothing shows until switchMode or enforceExclusiveMode picks
            // one.
            host.addView(dynamicSlot, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zero width plus a weight shares the row's width between the slots, and a single line with an
     * end ellipsis stops long words from wrapping. Each view carries its fixed slot index, 0 to 2,
     * for onCandidateClick.
     */
    private static TextView createCandidateTextView(android.inputmethodservice.InputMethodService service, int index, float weight) {
        TextView tv = new TextView(service);
        tv.setTextSize(15f);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
        int pad = (int)(4 * service.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, 0, pad, 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
        tv.setLayoutParams(lp);
        tv.setOnClickListener(new CandidateClickListener(service, index));
        return tv;
    }

    public static class CandidateClickListener implements android.view.View.OnClickListener {
        private final android.inputmethodservice.InputMethodService service;
        private final int candidateIndex;
        public CandidateClickListener(android.inputmethodservice.InputMethodService service, int candidateIndex) {
            this.service = service;
            this.candidateIndex = candidateIndex;
        }
        @Override
        public void onClick(android.view.View view) {
            onCandidateClick(service, candidateIndex);
        }
    }

    /**
     * At least 1 px wide and 18 dp tall. Its colour is set later by populateCandidatesView.
     */
    private static View createHairlineDivider(android.inputmethodservice.InputMethodService service, float density) {
        View v = new View(service);
        int thickness = (int)Math.max(1, 1 * density);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(thickness, (int)(18 * density));
        p.gravity = Gravity.CENTER_VERTICAL;
        v.setLayoutParams(p);
        return v;
    }

    /**
     * The last words and colours written to the candidate views. populateCandidatesView compares
     * against them to skip redundant updates; a null word forces the next words to be written.
     */
    private static String lastCandW1 = "", lastCandW2 = "", lastCandW3 = "";
    private static int lastCandTextColor = 0, lastCandDividerColor = 0;

    /**
     * Signature of the last pill row built (see populatePillsContainer). It is reset to empty
     * wherever the row is cleared, so the same pills are rebuilt afterwards.
     */
    private static String lastPillsSig = "";

    /**
     * Set when the user picks the toolbar by hand. Renders then stay on the toolbar until the
     * toggle, a new copy or onStartInput lifts the lock.
     */
    private static boolean manualToolbarLock = false;

    /**
     * Branches on the visible panel, not on the lock. From the toolbar it only unlocks and lets
     * the next render choose, which may still stay on the toolbar if there is nothing to show.
     */
    public static void toggleToolbarCandidates(android.inputmethodservice.InputMethodService service) {
        if (service == null) return;
        if (activeMode == MODE_TOOLBAR) {
            // Toolbar showing: release the manual lock and re-render the dynamic bar.
            manualToolbarLock = false;
            refreshPillsUI(service);
        } else {
            // Dynamic panel showing: switch to toolbar and lock out dynamic content.
            manualToolbarLock = true;
            switchMode(service, MODE_TOOLBAR, true);
        }
    }

    /**
     * Runs on the main thread through RefreshPillsRunnable and picks one panel per call. A
     * disabled bar or the manual lock goes to the toolbar without animation. Otherwise smart pills
     * win over candidates, and candidates win over the copy pill and other chips. Failures are
     * printed and swallowed.
     */
    private static void renderDynamicBarUI(android.inputmethodservice.InputMethodService service) {
        try {
            ensureUnifiedHostAttached(service);
            if (dynamicSlot == null) return;

            if (!isEnabled(service)) {
                switchMode(service, MODE_TOOLBAR, false);
                return;
            }

            if (manualToolbarLock) {
                switchMode(service, MODE_TOOLBAR, false);
                return;
            }

            // PRIORITY 1 — Smart pills (calculator, currency, split bill, units, undo/redo, pushed words).
            java.util.List<CopiedPill> smartChips = new java.util.ArrayList<>();
            for (CopiedPill p : cursorChips) {
                // The "📅 Kurs" pill rides along after the currency pills it follows.
                if (isSmartChipType(p.type) || (p instanceof CurrencyKursPill && !smartChips.isEmpty())) {
                    smartChips.add(p);
                }
            }
            if (!smartChips.isEmpty()) {
                populatePillsContainer(service, smartChips);
                switchMode(service, MODE_PILLS, true);
                return;
            }

            // PRIORITY 2 — Word suggestions when typing a prefix, or a next word's after a space.
            if (!currentPrefix.isEmpty() || !currentCandidates.isEmpty()) {
                // With a prefix but an empty list, the dictionary fills the list here. The words
                // are kept, so later renders for the same prefix reuse them.
                if (currentCandidates.isEmpty()) {
                    List<String> suggestions =
                        UserDictionaryHelper.getSuggestions(service, currentPrefix, 3);
                    if (suggestions != null) {
                        currentCandidates.addAll(suggestions);
                    }
                }
                // The row is filled before the switch, so the incoming panel already shows its
                // words during the slide.
                populateCandidatesView(service, currentCandidates);
                switchMode(service, MODE_CANDIDATES, true);
                return;
            }

            // PRIORITY 3 — Recent copy pill plus remaining chips, up to three.
            java.util.List<CopiedPill> mixed = new java.util.ArrayList<>();
            // The timestamp check drops a stale copy pill even if its expiry callback never ran.
            // At most three pills show, the copy pill counted first, so it goes ahead of any chip.
            if (recentCopyPill != null) {
                if (System.currentTimeMillis() - recentCopyPill.timestamp < COPY_EXPIRE_TIMEOUT) {
                    mixed.add(recentCopyPill);
                } else {
                    recentCopyPill = null;
                }
            }
            for (CopiedPill p : cursorChips) {
                if (mixed.size() >= 3) break;
                mixed.add(p);
            }
            if (!mixed.isEmpty()) {
                populatePillsContainer(service, mixed);
                switchMode(service, MODE_PILLS, true);
                return;
            }

            switchMode(service, MODE_TOOLBAR, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the list onto three slots: one word goes to the centre, two fill left and centre, three
     * or more use the first three. Only the texts, visibilities and colours that changed are
     * written. Empty slots are INVISIBLE rather than GONE, so the weighted layout keeps its
     * spacing.
     */
    private static void populateCandidatesView(android.content.Context ctx, java.util.List<String> candidates) {
        if (candidatesLayout == null) return;
        boolean isDark = isDarkTheme(ctx);
        int textColor = android.graphics.Color.parseColor(isDark ? "#F1F5F9" : "#1E293B");
        int dividerColor = android.graphics.Color.parseColor(isDark ? "#26FFFFFF" : "#20000000");

        String w1 = candidates.size() > 0 ? candidates.get(0) : "";
        String w2 = candidates.size() > 1 ? candidates.get(1) : (candidates.size() > 0 ? candidates.get(0) : "");
        String w3 = candidates.size() > 2 ? candidates.get(2) : "";

        if (candidates.size() == 1) {
            // A single candidate goes to the center slot only
            w1 = "";
            w2 = candidates.get(0);
            w3 = "";
        } else if (candidates.size() == 2) {
            w1 = candidates.get(0);
            w2 = candidates.get(1);
            w3 = "";
        } else if (candidates.size() >= 3) {
            w1 = candidates.get(0);
            w2 = candidates.get(1);
            w3 = candidates.get(2);
        }

        // Diff-gate: during typing, the same candidate row is rebuilt on every key tap.
        if (w1.equals(lastCandW1) && w2.equals(lastCandW2) && w3.equals(lastCandW3)
                && textColor == lastCandTextColor && dividerColor == lastCandDividerColor) {
            return;
        }

        // themeFlip covers a real theme change as well as the first populate after new views; the
        // centre word's bold typeface is applied on the same flip.
        boolean themeFlip = textColor != lastCandTextColor;
        boolean dividerFlip = dividerColor != lastCandDividerColor;

        if (!w1.equals(lastCandW1)) {
            tvCandidateLeft.setText(w1);
            tvCandidateLeft.setVisibility(w1.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        }
        if (themeFlip) {
            tvCandidateLeft.setTextColor(textColor);
        }
        if (!w2.equals(lastCandW2)) {
            tvCandidateCenter.setText(w2);
            tvCandidateCenter.setVisibility(w2.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        }
        if (themeFlip) {
            tvCandidateCenter.setTextColor(textColor);
            tvCandidateCenter.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        }
        if (!w3.equals(lastCandW3)) {
            tvCandidateRight.setText(w3);
            tvCandidateRight.setVisibility(w3.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        }
        if (themeFlip) {
            tvCandidateRight.setTextColor(textColor);
        }

        if (divider1 != null) {
            if (dividerFlip) divider1.setBackgroundColor(dividerColor);
            // A divider shows only between two filled slots: with one centre word both are hidden,
            // with two words only the second is hidden.
            int d1Vis = w1.isEmpty() || w2.isEmpty() ? View.INVISIBLE : View.VISIBLE;
            if (divider1.getVisibility() != d1Vis) divider1.setVisibility(d1Vis);
        }
        if (divider2 != null) {
            if (dividerFlip) divider2.setBackgroundColor(dividerColor);
            int d2Vis = w2.isEmpty() || w3.isEmpty() ? View.INVISIBLE : View.VISIBLE;
            if (divider2.getVisibility() != d2Vis) divider2.setVisibility(d2Vis);
        }
        if (divider3 != null) {
            if (dividerFlip) divider3.setBackgroundColor(dividerColor);
            if (divider3.getVisibility() != View.VISIBLE) divider3.setVisibility(View.VISIBLE);
        }

        if (btnToolbarIcon != null) {
            if (themeFlip) btnToolbarIcon.setTextColor(textColor);
            if (btnToolbarIcon.getVisibility() != View.VISIBLE) btnToolbarIcon.setVisibility(View.VISIBLE);
        }

        lastCandW1 = w1;
        lastCandW2 = w2;
        lastCandW3 = w3;
        lastCandTextColor = textColor;
        lastCandDividerColor = dividerColor;
    }

    /**
     * Rebuilds the pill row from scratch, led by a round close button, unless the signature
     * matches the last build and the views still exist. The signature is the theme flag followed
     * by each pill's type, label and text; one dark-mode copy pill of "hello" gives "1|text:📋
     * hello:hello".
     */
    private static void populatePillsContainer(android.inputmethodservice.InputMethodService service, java.util.List<CopiedPill> pills) {
        if (pillsContainer == null) return;
        boolean isDark = isDarkTheme(service);

        StringBuilder sb = new StringBuilder(64);
        sb.append(isDark ? '1' : '0');
        for (int i = 0; i < pills.size(); i++) {
            CopiedPill p = pills.get(i);
            sb.append('|').append(p.type).append(':').append(p.label).append(':').append(p.fullText);
        }
        String sig = sb.toString();
        // The child-count check forces a rebuild when the container was emptied somewhere without
        // resetting the signature.
        if (sig.equals(lastPillsSig) && pillsContainer.getChildCount() > 0) {
            return;
        }
        lastPillsSig = sig;

        pillsContainer.removeAllViews();
        float density = service.getResources().getDisplayMetrics().density;

        TextView btnClose = new TextView(service);
        btnClose.setText("✕");
        int closeColor = android.graphics.Color.parseColor(isDark ? "#94A3B8" : "#64748B");
        btnClose.setTextColor(closeColor);
        btnClose.setTextSize(12f);
        btnClose.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams closeP = new LinearLayout.LayoutParams((int)(26 * density), (int)(26 * density));
        closeP.setMargins(0, 0, (int)(4 * density), 0);
        closeP.gravity = Gravity.CENTER_VERTICAL;
        btnClose.setLayoutParams(closeP);

        // Round background for the close button
        android.graphics.drawable.GradientDrawable closeDraw = new android.graphics.drawable.GradientDrawable();
        closeDraw.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        closeDraw.setColor(isDark ? android.graphics.Color.parseColor("#2D3748") : android.graphics.Color.parseColor("#E2E8F0"));
        btnClose.setBackground(closeDraw);

        // Close clears every pill and the hint and returns to the toolbar. It does not set the
        // manual lock, so a later render can bring panels back.
        btnClose.setOnClickListener(new DismissClickListener(service));
        pillsContainer.addView(btnClose);

        for (CopiedPill pill : pills) {
            TextView tv = new TextView(service);
            tv.setText(pill.label);
            tv.setTextSize(12f);
            tv.setGravity(Gravity.CENTER);
            int pillPad = (int)(12 * density);
            int pillPadV = (int)(5 * density);
            tv.setPadding(pillPad, pillPadV, pillPad, pillPadV);

            android.graphics.drawable.GradientDrawable draw = new android.graphics.drawable.GradientDrawable();
            draw.setCornerRadius(13 * density);

            // Colours are picked by type, each with a dark and a light variant. currency_num,
            // action, autofill, text and email pills all fall through to the neutral style at the
            // end.
            if ("wa".equals(pill.type)) {
                draw.setColor(android.graphics.Color.parseColor("#25D366"));
                tv.setTextColor(android.graphics.Color.WHITE);
            } else if ("link".equals(pill.type)) {
                draw.setColor(isDark ? android.graphics.Color.parseColor("#1E3A8A") : android.graphics.Color.parseColor("#DBEAFE"));
                tv.setTextColor(isDark ? android.graphics.Color.parseColor("#93C5FD") : android.graphics.Color.parseColor("#1E40AF"));
            } else if ("currency_rp".equals(pill.type) || "split_bill".equals(pill.type)) {
                draw.setColor(isDark ? android.graphics.Color.parseColor("#065F46") : android.graphics.Color.parseColor("#D1FAE5"));
                tv.setTextColor(isDark ? android.graphics.Color.parseColor("#A7F3D0") : android.graphics.Color.parseColor("#065F46"));
            } else if ("currency_conv".equals(pill.type)) {
                draw.setColor(isDark ? android.graphics.Color.parseColor("#0F4C5C") : android.graphics.Color.parseColor("#CFFAFE"));
                tv.setTextColor(isDark ? android.graphics.Color.parseColor("#67E8F9") : android.graphics.Color.parseColor("#155E75"));
            } else if ("undo_action".equals(pill.type)) {
                draw.setColor(isDark ? android.graphics.Color.parseColor("#1E3A5F") : android.graphics.Color.parseColor("#DBEAFE"));
                draw.setStroke((int)(1*density), isDark ? android.graphics.Color.parseColor("#60A5FA") : android.graphics.Color.parseColor("#3B82F6"));
                tv.setTextColor(isDark ? android.graphics.Color.parseColor("#93C5FD") : android.graphics.Color.parseColor("#1E40AF"));
            } else if ("pushed_cand".equals(pill.type)) {
                // Word-suggestion pill: neutral chip with bold text.
                draw.setColor(isDark ? android.graphics.Color.parseColor("#2A2F3D") : android.graphics.Color.parseColor("#F1F5F9"));
                draw.setStroke((int)(1*density), isDark ? android.graphics.Color.parseColor("#475569") : android.graphics.Color.parseColor("#CBD5E1"));
                tv.setTextColor(isDark ? android.graphics.Color.parseColor("#F8FAFC") : android.graphics.Color.parseColor("#0F172A"));
                tv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            } else if ("math_calc".equals(pill.type)) {
                // Math result: indigo chip.
                draw.setColor(isDark ? android.graphics.Color.parseColor("#3730A3") : android.graphics.Color.parseColor("#E0E7FF"));
                tv.setTextColor(isDark ? android.graphics.Color.parseColor("#C7D2FE") : android.graphics.Color.parseColor("#3730A3"));
            } else {
                draw.setColor(isDark ? android.graphics.Color.parseColor("#2D3748") : android.graphics.Color.parseColor("#E2E8F0"));
                draw.setStroke((int)(1*density), isDark ? android.graphics.Color.parseColor("#4A5568") : android.graphics.Color.parseColor("#CBD5E1"));
                tv.setTextColor(isDark ? android.graphics.Color.parseColor("#F1F5F9") : android.graphics.Color.parseColor("#1E293B"));
            }
            tv.setBackground(draw);

            LinearLayout.LayoutParams pillP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int)(30 * density));
            pillP.setMargins((int)(2 * density), 0, (int)(4 * density), 0);
            pillP.gravity = Gravity.CENTER_VERTICAL;
            tv.setLayoutParams(pillP);

            // Each listener holds the pill it was built with, so a click acts on that object; the
            // signature check keeps these listeners when the same pills are rendered again.
            tv.setOnClickListener(new PillClickListener(service, pill));
            pillsContainer.addView(tv);
        }
    }

    private static PostCursorChipsRunnable pendingCursorRunnable = null;

    /**
     * Sequence number of sampling requests. Each request increments it, and a sample or apply step
     * whose number is no longer the latest drops its work, so only the newest request's text
     * reaches the chips.
     */
    private static final java.util.concurrent.atomic.AtomicInteger cursorBgSeq = new java.util.concurrent.atomic.AtomicInteger(0);

    /**
     * Entry point for cursor and delete events. The editor is read on a background executor and
     * the result is applied through the main handler. When PerformanceOptimizer reports no main UI
     * available, it updates synchronously instead.
     */
    public static void postUpdateCursorChips(android.inputmethodservice.InputMethodService service, android.view.inputmethod.InputConnection ic) {
        if (service == null || ic == null)                    return;
        if (!isEnabled(service))                      return;
        if (!RemoteControlManager.isFeatureEnabled(service, "dynamic_bar")) return;
        // No Android main looper available: update synchronously.
        if (!PerformanceOptimizer.isAndroidMainUiAvailable()) {
            updateCursorChips(service, ic);
            return;
        }

        final int seq = cursorBgSeq.incrementAndGet();
        final java.lang.ref.WeakReference<android.inputmethodservice.InputMethodService> sRef =
                new java.lang.ref.WeakReference<>(service);
        final java.lang.ref.WeakReference<android.view.inputmethod.InputConnection> icRef =
                new java.lang.ref.WeakReference<>(ic);

        PerformanceOptimizer.executeBg(new SampleCursorBgRunnable(seq, sRef, icRef));
    }

    private static final class SampleCursorBgRunnable implements Runnable {
        private final int seq;
        private final java.lang.ref.WeakReference<android.inputmethodservice.InputMethodService> sRef;
        private final java.lang.ref.WeakReference<android.view.inputmethod.InputConnection> icRef;
        SampleCursorBgRunnable(int seq,
                               java.lang.ref.WeakReference<android.inputmethodservice.InputMethodService> sRef,
                               java.lang.ref.WeakReference<android.view.inputmethod.InputConnection> icRef) {
            this.seq = seq;
            this.sRef = sRef;
            this.icRef = icRef;
        }

        @Override public void run() {
            // Checked before and after the read from the editor: a newer request that arrives
            // during the read makes this result obsolete.
            if (seq != DynamicBarHelper.cursorBgSeq.get()) return;
            android.inputmethodservice.InputMethodService s = sRef.get();
            android.view.inputmethod.InputConnection ic = icRef.get();
            if (s == null || ic == null) return;

            String sampled = "";
            try {
                // Reads up to 70 characters, the same window as the other samplers, so
                // lastSeenEditorText is always compared against windows of the same size.
                CharSequence t = ic.getTextBeforeCursor(70, 0);
                sampled = t != null ? t.toString() : "";
            } catch (Throwable ignored) { sampled = ""; }

            if (seq != DynamicBarHelper.cursorBgSeq.get()) return;
            android.os.Handler mh = getMainHandler();
            if (mh != null) {
                mh.post(new ApplyCursorChipsUiRunnable(seq, sRef, icRef, sampled));
            }
        }
    }

    private static final class ApplyCursorChipsUiRunnable implements Runnable {
        private final int seq;
        private final java.lang.ref.WeakReference<android.inputmethodservice.InputMethodService> sRef;
        private final java.lang.ref.WeakReference<android.view.inputmethod.InputConnection> icRef;
        private final String finalText;
        ApplyCursorChipsUiRunnable(int seq,
                                   java.lang.ref.WeakReference<android.inputmethodservice.InputMethodService> sRef,
                                   java.lang.ref.WeakReference<android.view.inputmethod.InputConnection> icRef,
                                   String finalText) {
            this.seq = seq;
            this.sRef = sRef;
            this.icRef = icRef;
            this.finalText = finalText;
        }
        @Override public void run() {
            // A third check on the main thread, immediately before cursorChips is changed.
            if (seq != DynamicBarHelper.cursorBgSeq.get()) return;
            android.inputmethodservice.InputMethodService s = sRef.get();
            android.view.inputmethod.InputConnection ic = icRef.get();
            if (s == null || ic == null) return;
            applyCursorChipsWithSampledText(s, ic, finalText);
            // Stamped only once the current sequence's sample is applied. updateCandidates treats
            // anything within 120 ms of this stamp as fresh enough to skip its own read of the editor.
            lastBgSampleTimeMs = System.currentTimeMillis();
        }
    }

    /**
     * Counts updates with a typed prefix while the hint is showing; at two, the hint closes.
     * Either deadline lying in the future keeps the hint open.
     */
    private static int     forwardCharsSinceDelete     = 0;
    private static long    undoHintUntilMs             = 0L;  // undo/redo hint visible until this time
    private static long    redoHintUntilMs             = 0L;  // redo hint visible until this time
    /**
     * Written on the main thread after a background sample is applied, and read by
     * updateCandidates; volatile so every thread sees the latest write.
     */
    private static volatile long lastBgSampleTimeMs    = 0L;

    /**
     * Receives the engine's prefix and candidates. It first tries the smart-chip path when digits
     * are involved; then it removes stale computed chips, finds the word, handles the undo hint,
     * and finally merges engine candidates with dictionary words, up to three, before posting a
     * render.
     */
    public static void updateCandidates(android.inputmethodservice.InputMethodService service,
                                        String prefix,
                                        java.util.List<String> candidates) {
        if (service == null || !isEnabled(service)) return;
        if (!RemoteControlManager.isFeatureEnabled(service, "dynamic_bar")) return;
        String typed = prefix != null ? prefix.trim() : "";

        boolean hasComputedChips = false;
        for (int i = 0; i < cursorChips.size(); i++) {
            if (isComputedTextChipType(cursorChips.get(i).type)) {
                hasComputedChips = true;
                break;
            }
        }
        // A background sample taken within 120 ms is reused instead of re-reading the editor
        boolean recentBgSample = System.currentTimeMillis() - lastBgSampleTimeMs < 120L;
        // Digits in the typed prefix or in the last sample, or computed chips already present, all
        // call for another look, because the chips must also go once the number is gone.
        boolean mayHaveNumbers = hasAsciiDigit(typed) || hasAsciiDigit(lastSeenEditorText) || hasComputedChips;
        String editorText = recentBgSample ? lastSeenEditorText : null;

        // Text with digits may still produce smart chips: route through the cursor-chip path.
        if (mayHaveNumbers) {
            try {
                if (editorText == null) {
                    android.view.inputmethod.InputConnection ic = service.getCurrentInputConnection();
                    if (ic != null) {
                        CharSequence before = ic.getTextBeforeCursor(70, 0);
                        editorText = before != null ? before.toString() : "";
                    }
                }
                // The smart path is taken only when one of the three evaluators accepts the text.
                // applyCursorChipsWithSampledText then recomputes everything, and this method
                // returns without touching the candidates.
                if (editorText != null && !editorText.isEmpty() && hasAsciiDigit(editorText)
                        && (MathExpressionEvaluator.extractAndEvaluate(editorText) != null
                            || WorldCurrencyRepository.detectCurrencyInput(editorText,
                                    getCurrencyConfig(service).code) != null
                            || QuickUnitConverter.evaluate(editorText) != null)) {
                    android.view.inputmethod.InputConnection ic = service.getCurrentInputConnection();
                    if (ic != null) {
                        applyCursorChipsWithSampledText(service, ic, editorText);
                        return;
                    }
                }
            } catch (Throwable ignored) {}
        }

        // Getting here means no evaluator matched, so leftover computed chips are removed;
        // otherwise they would keep priority over the word candidates.
        if (hasComputedChips) {
            Iterator<CopiedPill> it = cursorChips.iterator();
            while (it.hasNext()) {
                if (isComputedTextChipType(it.next().type)) {
                    it.remove();
                }
            }
        }

        // Without a typed prefix, take the trailing word before the cursor
        String word;
        // With no typed prefix, the word is the last token of the editor text. This reuses the
        // 70-character read above when one was made, and otherwise reads 40 characters. For
        // example, "see you tomor" gives "tomor". A next word's candidates come with no prefix.
        boolean nextWords = typed.isEmpty() && candidates != null && !candidates.isEmpty();
        // The word is the text after the last space, newline or tab. A text ending in a separator
        // gives an empty word: "hello " yields "".
        if (typed.isEmpty() && !nextWords) {
            try {
                if (editorText == null && !recentBgSample) {
                    android.view.inputmethod.InputConnection ic = service.getCurrentInputConnection();
                    if (ic != null) {
                        CharSequence before = ic.getTextBeforeCursor(40, 0);
                        editorText = before != null ? before.toString() : "";
                    }
                }
                if (editorText != null) {
                    int sep = Math.max(editorText.lastIndexOf(' '),
                            Math.max(editorText.lastIndexOf('\n'), editorText.lastIndexOf('\t')));
                    word = sep != -1 ? editorText.substring(sep + 1).trim() : editorText.trim();
                } else {
                    word = typed;
                }
            } catch (Throwable e) {
                word = typed;
            }
        } else {
            word = typed;
        }

        long nowMs = System.currentTimeMillis();
        boolean showHint = (nowMs < undoHintUntilMs || nowMs < redoHintUntilMs)
                && (TextHistoryManager.canUndo() || TextHistoryManager.canRedo()
                    || UndoRedoHelper.canUndo() || UndoRedoHelper.canRedo());
        // Typing two more characters dismisses the undo/redo hint
        if (showHint && !typed.isEmpty()) {
            // This counts calls with a non-empty prefix, not characters. It is reset by
            // onKeyDelete and after each undo or redo.
            forwardCharsSinceDelete++;
            if (forwardCharsSinceDelete >= 2) {
                undoHintUntilMs = 0L;
                redoHintUntilMs = 0L;
                showHint = false;
            }
        }
        // While the hint is open, the pill panel is recomputed from the editor instead of showing
        // candidates. Otherwise the undo and pushed word pills are dropped here so they do not
        // outlive the hint.
        if (showHint) {
            android.view.inputmethod.InputConnection ic = service.getCurrentInputConnection();
            if (ic != null) {
                updateCursorChips(service, ic);
                return;
            }
        } else {
            Iterator<CopiedPill> it = cursorChips.iterator();
            while (it.hasNext()) {
                String type = it.next().type;
                if ("undo_action".equals(type) || "pushed_cand".equals(type)) {
                    it.remove();
                }
            }
        }

        // Candidates are kept when there is a word, or when the engine sent next-word candidates
        // for an empty prefix. With suggestions switched off, the prefix is still stored but the
        // list stays empty.
        if (word != null && (!word.trim().isEmpty() || nextWords)) {
            currentPrefix = word;
            currentCandidates.clear();
            if (!suggestionsEnabled(service)) {
                currentCandidates.clear();
                refreshPillsUI(service);
                return;
            }
            // Engine candidates come first, trimmed and without duplicates, then dictionary words
            // fill up to three. Example: engine ["the", "then"] and dictionary ["then", "there"]
            // give ["the", "then", "there"].
            if (candidates != null && !candidates.isEmpty()) {
                for (int i = 0; i < candidates.size(); i++) {
                    String c = candidates.get(i);
                    if (c != null && !c.trim().isEmpty() && !currentCandidates.contains(c.trim())) {
                        currentCandidates.add(c.trim());
                    }
                    if (currentCandidates.size() >= 3) break;
                }
            }
            java.util.List<String> dictSugs = UserDictionaryHelper.getSuggestions(service, word, 3);
            if (dictSugs != null) {
                for (String sug : dictSugs) {
                    if (sug != null && !sug.trim().isEmpty() && !currentCandidates.contains(sug.trim())) {
                        currentCandidates.add(sug.trim());
                    }
                    if (currentCandidates.size() >= 3) break;
                }
            }
            refreshPillsUI(service);
            return;
        }
        // No word and no next-word candidates: the candidate state is cleared, so the render falls
        // through to the later priorities.
        currentPrefix = "";
        currentCandidates.clear();
        refreshPillsUI(service);
    }

    /**
     * Synchronous counterpart of the background sampling: it reads 70 characters on the calling
     * thread and applies them. A failed read passes null, which the apply step treats as empty
     * text.
     */
    public static void updateCursorChips(android.inputmethodservice.InputMethodService service, android.view.inputmethod.InputConnection ic) {
        if (service == null || ic == null) return;
        if (!isEnabled(service)) return;
        if (!RemoteControlManager.isFeatureEnabled(service, "dynamic_bar")) return;
        String sampled = null;
        try {
            CharSequence t = ic.getTextBeforeCursor(70, 0);
            sampled = t != null ? t.toString() : "";
        } catch (Exception ignored) {
        }
        applyCursorChipsWithSampledText(service, ic, sampled);
    }

    /**
     * Length change hidden by two full 70-character samples: positive for text added at the
     * cursor, negative for text removed before it, 0 when no shift explains the change.
     */
    private static int cappedSampleDiff(String oldText, String newText) {
        // Example with 70-character windows: typing "x" turns old "abc…" into "bc…x". Dropping the
        // first character of the old window gives a prefix of the new one, so the result is +1.
        // Shifts are tried from 1 upward and the first one that fits is returned. Both texts must
        // have the same length.
        for (int k = 1; k < newText.length(); k++) {
            if (newText.startsWith(oldText.substring(k))) return k;
            if (oldText.startsWith(newText.substring(k))) return -k;
        }
        return 0;
    }

    private static void applyCursorChipsWithSampledText(android.inputmethodservice.InputMethodService service,
                                                        android.view.inputmethod.InputConnection ic,
                                                        String text) {
        if (service == null || ic == null || !isEnabled(service)) return;
        if (!RemoteControlManager.isFeatureEnabled(service, "dynamic_bar")) return;
        final String text0 = text != null ? text : "";

        // Change tracking runs only when the sample differs from the last one, so repeated renders
        // on the same text never count keystrokes or snapshots twice.
        if (!text0.equals(lastSeenEditorText)) {
            int oldLen   = lastSeenEditorText.length();
            int newLen   = text0.length();
            // Windows capped at 70 characters hide length changes, so two full windows of equal
            // length are aligned by shift instead. Otherwise the diff is the plain length
            // difference: "hel" to "hell" is +1, "hello wor" to "hello " is -3.
            int diff     = (newLen == oldLen && newLen >= 70)
                    ? cappedSampleDiff(lastSeenEditorText, text0) : newLen - oldLen;

            // Count only small forward insertions as keystrokes, skipping changes
            // that arrive right after an already recorded stroke.
            if (!TypingMetricsTracker.isWithinRecentStroke(40L)
                    && ((diff == 1 && newLen <= 2) || (oldLen > 0 && diff > 0 && diff <= 16))) {
                // The added tail is what gets recorded: "hel" to "hello" has diff 2, so the text
                // from index 3, "lo", is passed on.
                int prefixEnd = newLen - diff;
                if (prefixEnd < 0) prefixEnd = 0;
                String recentPrefix = text0.substring(prefixEnd);
                try {
                    TypingMetricsTracker.recordKeystroke(service, recentPrefix);
                } catch (Throwable ignored) {
                }
            }

            // An ending in a space, newline or common punctuation counts as a word or line
            // boundary; such an addition does not schedule the debounced snapshot.
            boolean wasWordOrLineAddition = text0.endsWith(" ")
                || text0.endsWith("\n")
                || text0.endsWith(".")
                || text0.endsWith(",")
                || text0.endsWith("!")
                || text0.endsWith("?");
            
            // A deletion of two or more characters records an undo snapshot and
            // opens the 8 s undo hint window.
            boolean largePrefixDeletion = (diff <= -2);
            if (largePrefixDeletion) {
                // The snapshot is recorded asynchronously, and the hint opens only if an undo is
                // already possible at this moment.
                UndoRedoHelper.recordAsync(ic);
                boolean canUndoNow = TextHistoryManager.canUndo() || UndoRedoHelper.canUndo();
                if (canUndoNow) {
                    undoHintUntilMs = System.currentTimeMillis() + 8000L;
                }
            } else if (diff > 0 && !wasWordOrLineAddition) {
                // Incremental typing within a word — drive the debounced snapshot.
                TextHistoryManager.scheduleDebouncedSnapshot(ic);
            }

            // Stored only after the comparisons, to serve as the baseline for the next sample.
            lastSeenEditorText          = text0;
        }

        // ── Smart chip detection (math, split bill, currency, units) ──
        java.util.List<CopiedPill> newChips = new java.util.ArrayList<>();
        // trimmedTail starts as the whole sample for the evaluators and is cut down to the
        // trailing word only after they have run.
        String trimmedTail = text0;

        if (!trimmedTail.isEmpty()) {
            // Evaluators only run on text that contains digits.
            if (hasAsciiDigit(trimmedTail)) {
                // 1. Math Calculator Evaluation
                boolean wantsCalcPills = RemoteControlManager.isFeatureEnabled(service, "calc")
                        && InlineCalculatorHelper.isEnabled(service);
                // The calculator needs both the remote "calc" switch and the local setting. Each
                // later evaluator runs only while newChips is still empty, so one sample yields
                // chips of one kind at most, tried in the order math, split bill, currency, units.
                MathExpressionEvaluator.Result res = null;
                if (wantsCalcPills) {
                    res = MathExpressionEvaluator.extractAndEvaluate(trimmedTail);
                }
                if (res != null) {
                    // With hasEquals the text already ends in "=", so only a space and the result
                    // are appended; otherwise " = result" is added. Two pills follow: one appends,
                    // the other replaces the formula with the raw result.
                    String appendText = res.hasEquals ? (" " + res.formattedResult) : (" = " + res.formattedResult);
                    // The append text is the pill's fullText, so typing "=" after "12*3" renews the pill.
                    newChips.add(new MathPill(appendText, "🧮 = " + res.formattedResult, res.formulaLength, appendText, false));
                    newChips.add(new MathPill(res.rawResult, "🔁 Ganti " + res.rawResult, res.formulaLength, res.rawResult, true));
                }
                
                // 2. Split bill: "<amount> [currency]//<people>".
                if (newChips.isEmpty() && RemoteControlManager.isFeatureEnabled(service, "currency")) {
                    java.util.regex.Matcher m = SPLIT_BILL_TAG_PATTERN.matcher(trimmedTail);
                    if (m.find()) {
                        String rawMatch = m.group(0);
                        String numStr = m.group(1);
                        String tagAlias = m.group(2);
                        String splitPeople = m.group(3);
                        try {
                            // The repository parses the amount. The tag is used only when it
                            // resolves to a known code; otherwise the default currency applies.
                            // Zero people or a zero amount gives no pill, and parse errors are
                            // swallowed.
                            double amount = WorldCurrencyRepository.parseSmartNumber(numStr);
                            String sourceCode = (tagAlias != null && WorldCurrencyRepository.resolveAliasCode(tagAlias) != null)
                                ? WorldCurrencyRepository.resolveAliasCode(tagAlias)
                                : getCurrencyConfig(service).code;
                            int people = Integer.parseInt(splitPeople);
                            if (people > 0 && amount > 0) {
                                String outStr = CurrencySplitBillHelper.formatSplitBill(amount, people, sourceCode);
                                // IDR and JPY shares are rounded to whole units for the label,
                                // while other currencies keep the fraction. Example: "100000
                                // idr//3" gives a share of 33333.
                                double share = (sourceCode.equalsIgnoreCase("IDR") || sourceCode.equalsIgnoreCase("JPY"))
                                    ? Math.round(amount / people)
                                    : amount / people;
                                String formatted = WorldCurrencyRepository.formatWithSymbol(share, sourceCode);
                                String label = "👥 Patungan: " + formatted + " / org";
                                // The pill replaces the whole match, tag and "//" included, with
                                // the helper's split text; the label only previews one share.
                                newChips.add(new SplitBillPill(outStr, label, rawMatch.length(), outStr));
                            }
                        } catch (Exception ignored) {}
                    }
                }

                // 3. Currency detection and conversion.
                if (newChips.isEmpty() && RemoteControlManager.isFeatureEnabled(service, "currency")) {
                    String baseCode = getCurrencyConfig(service).code;
                    WorldCurrencyRepository.DetectedCurrency det =
                        WorldCurrencyRepository.detectCurrencyInput(trimmedTail, baseCode);
                    if (det != null && det.amount > 0) {
                        String sCode = det.currencyCode;
                        String tCode = WorldCurrencyRepository.getTargetCurrencyCode(service);
                        // The first conversion goes to the configured target, or, when the input
                        // already is that currency, to USD for IDR and to IDR for anything else.
                        // The second goes to EUR, to USD when the source or the first target is
                        // EUR, and to JPY if that equals the source. Source USD with target IDR
                        // gives IDR and EUR; with target EUR it gives EUR and JPY.
                        String c1 = sCode.equalsIgnoreCase(tCode)
                            ? ("IDR".equalsIgnoreCase(sCode) ? "USD" : "IDR")
                            : tCode;
                        String c2 = "EUR".equalsIgnoreCase(sCode) ? "USD"
                            : "EUR".equalsIgnoreCase(c1) ? "USD" : "EUR";
                        if (c2.equalsIgnoreCase(sCode)) {
                            c2 = "JPY";
                        }
                        double v1 = WorldCurrencyRepository.convert(service, det.amount, sCode, c1);
                        double v2 = WorldCurrencyRepository.convert(service, det.amount, sCode, c2);
                        String d1 = WorldCurrencyRepository.formatWithSymbol(v1, c1);
                        String d2 = WorldCurrencyRepository.formatWithSymbol(v2, c2);
                        // Every currency pill replaces the same matched text, so tapping any of
                        // them swaps the typed amount for that pill's representation.
                        int matchLen = det.rawMatch.length();
                        // An explicit unit offers two conversions, plus the normalised original
                        // only when its formatting differs from what was typed. A bare number is
                        // first shown in the default currency, then as a plain formatted amount
                        // when that differs, then with one conversion. A conversion with no rate
                        // (NaN) is not offered.
                        if (det.explicitUnit) {
                            if (!Double.isNaN(v1)) newChips.add(new CurrencyPill(d1,
                                "💱 " + d1 + " (" + c1 + ")", "currency_conv", matchLen));
                            if (!Double.isNaN(v2)) newChips.add(new CurrencyPill(d2,
                                "🌍 " + d2 + " (" + c2 + ")", "currency_conv", matchLen));
                            String origDisp = WorldCurrencyRepository.formatWithSymbol(det.amount, sCode);
                            if (!origDisp.equals(det.rawMatch.trim())) {
                                newChips.add(new CurrencyPill(origDisp,
                                    "💰 " + origDisp, "currency_rp", matchLen));
                            }
                        } else {
                            String origDisp = WorldCurrencyRepository.formatWithSymbol(det.amount, baseCode);
                            String rawAmount = WorldCurrencyRepository.formatAmount(det.amount, baseCode);
                            newChips.add(new CurrencyPill(origDisp,
                                "💰 " + origDisp, "currency_rp", matchLen));
                            if (!rawAmount.equals(det.rawMatch.trim())) {
                                newChips.add(new CurrencyPill(rawAmount,
                                    rawAmount, "currency_num", matchLen));
                            }
                            if (!Double.isNaN(v1)) newChips.add(new CurrencyPill(d1,
                                "💱 " + d1, "currency_conv", matchLen));
                        }
                        // The Kurs pill always closes the currency group, and the render shows it
                        // only behind the smart pills that precede it.
                        newChips.add(new CurrencyKursPill(service));
                    }
                }

                // 4. Unit conversion.
                if (newChips.isEmpty()) {
                    // Units are tried last, only when no math, split-bill or currency pill was
                    // produced.
                    QuickUnitConverter.ConvertResult uc = QuickUnitConverter.evaluate(trimmedTail);
                    if (uc != null) {
                        newChips.add(new UnitConverterPill(uc.convertedText, uc.chipLabel, uc.rawMatch.length()));
                    }
                }
            } // end digit guard

            // Extract the current word the user is typing
            int lastSpace   = trimmedTail.lastIndexOf(' ');
            int lastNewline = trimmedTail.lastIndexOf('\n');
            int lastTab     = trimmedTail.lastIndexOf('\t');
            // The token after the last space, newline or tab becomes trimmedTail and is used for
            // suggestions below. Example: "pay 12 for lun" gives "lun".
            int lastSep     = Math.max(lastSpace, Math.max(lastNewline, lastTab));
            if (lastSep != -1) {
                trimmedTail = trimmedTail.substring(lastSep + 1).trim();
            } else {
                trimmedTail = trimmedTail.trim();
            }
        } // end if (!trimmedTail.isEmpty())

        // ── Undo / Redo / word suggestion pills while the hint window is open ──
        long __nowMs = System.currentTimeMillis();
        // The undo pills appear only when no computed chip was found. Undo and redo are offered
        // independently, followed by up to three pushed words for the trailing token.
        boolean __hintActive = (__nowMs < undoHintUntilMs) || (__nowMs < redoHintUntilMs);
        boolean __canUndoRedo = TextHistoryManager.canUndo() || UndoRedoHelper.canUndo()
                || TextHistoryManager.canRedo() || UndoRedoHelper.canRedo();
        if (newChips.isEmpty() && __hintActive && __canUndoRedo) {
            if (TextHistoryManager.canUndo() || UndoRedoHelper.canUndo()) newChips.add(new UndoActionPill());
            if (TextHistoryManager.canRedo() || UndoRedoHelper.canRedo()) newChips.add(new RedoActionPill());
            for (String sug : computePushedSuggestions(service, trimmedTail, null)) {
                newChips.add(new SuggestedWordPill(sug));
            }
        }

        // Sync to global cursorChips list
        boolean chipsChanged = cursorChips.size() != newChips.size();
        if (!chipsChanged) {
            for (int i = 0; i < cursorChips.size(); i++) {
                CopiedPill ot = cursorChips.get(i), nt = newChips.get(i);
                if (!ot.type.equals(nt.type) || !ot.label.equals(nt.label) || !String.valueOf(ot.fullText).equals(nt.fullText)) {
                    chipsChanged = true; break;
                }
            }
        }
        // Old pill objects are kept when types, labels and texts match pairwise. Otherwise the whole list
        // is replaced, which also drops autofill and action pills added elsewhere.
        if (chipsChanged) { cursorChips.clear(); cursorChips.addAll(newChips); }

        // A word-like trailing token is remembered as the seed for empty-prefix suggestions after
        // a later delete.
        if (!trimmedTail.isEmpty() && WORD_PREFIX_PATTERN.matcher(trimmedTail).matches()) {
            lastDeletedHintWord = trimmedTail;
        }

        // Keep candidate word suggestions in sync with the trailing token at the cursor.
        if (newChips.isEmpty() && !trimmedTail.isEmpty() && suggestionsEnabled(service)
                && WORD_PREFIX_PATTERN.matcher(trimmedTail).matches()) {
            // Candidate suggestions are tracked only while no chip is shown, because render
            // priority puts chips ahead of candidates.
            // The engine's candidates from updateCandidates stay for the same prefix; the
            // dictionary's words join them up to three.
            if (!trimmedTail.equals(currentPrefix)) currentCandidates.clear();
            currentPrefix = trimmedTail;
            java.util.List<String> words =
                UserDictionaryHelper.getSuggestions(service, trimmedTail, 3);
            // Dictionary words are added only while fewer than three are held; duplicates, as
            // judged by contains, are skipped.
            if (words != null) for (String w : words) {
                if (currentCandidates.size() < 3 && !currentCandidates.contains(w)) currentCandidates.add(w);
            }
        } else if (!currentPrefix.isEmpty() || !trimmedTail.isEmpty() || !newChips.isEmpty() || text0.isEmpty()) {
            // A next word's candidates (no prefix) stay after the separator until the next key.
            currentPrefix = "";
            currentCandidates.clear();
            if (text0.isEmpty() && newChips.isEmpty()) {
                cursorChips.clear();
            }
        }

        refreshPillsUI(service);
    }

    /**
     * Types that give the pill panel top priority: the computed types plus undo/redo and pushed
     * words. Action and autofill pills are not among them.
     */
    private static boolean isSmartChipType(String type) {
        return "math_calc".equals(type)
            || "currency_rp".equals(type)
            || "currency_num".equals(type)
            || "currency_conv".equals(type)
            || "split_bill".equals(type)
            || "unit_converter".equals(type)
            || "undo_action".equals(type)
            || "pushed_cand".equals(type);
    }

    /**
     * Types derived from digits in the text; updateCandidates removes them once no evaluator
     * matches any more.
     */
    private static boolean isComputedTextChipType(String type) {
        return "math_calc".equals(type)
            || "currency_rp".equals(type)
            || "currency_num".equals(type)
            || "currency_conv".equals(type)
            || "split_bill".equals(type)
            || "unit_converter".equals(type);
    }

    /** The remote switch and the user's "Word suggestions strip" (keyboard_prefs/suggestions). */
    private static boolean suggestionsEnabled(android.content.Context ctx) {
        // Both switches must be on; the local preference defaults to true.
        return RemoteControlManager.isFeatureEnabled(ctx, "suggestions")
            && ctx.getSharedPreferences("keyboard_prefs", android.content.Context.MODE_PRIVATE).getBoolean("suggestions", true);
    }

    /**
     * True as soon as any pill in cursorChips has a smart type.
     */
    private static boolean hasActiveSmartChips() {
        for (CopiedPill p : cursorChips) {
            if (isSmartChipType(p.type)) return true;
        }
        return false;
    }

    /**
     * Seed for empty-prefix suggestions. It is set from word-like tokens on delete and on each
     * sample, and cleared on input start, on dismiss and after a pushed word is committed.
     */
    private static String lastDeletedHintWord = "";

    /**
     * Called after an undo or redo was executed. Keeps the undo/redo hint
     * visible for another 8 seconds and resets the typed-character counter.
     */
    public static void notifyUndoRedoExecuted(boolean afterUndo) {
        // Example: an undo at time t sets redo's deadline to t + 8 s and moves undo's deadline to
        // at least t + 8 s; neither deadline ever moves backward.
        long expireAt = System.currentTimeMillis() + 8_000L;
        forwardCharsSinceDelete = 0;
        if (afterUndo) {
            // After an undo a redo becomes available: give the redo hint the fresh deadline.
            redoHintUntilMs  = expireAt;
            undoHintUntilMs  = Math.max(undoHintUntilMs, expireAt);
        } else {
            undoHintUntilMs  = expireAt;
            redoHintUntilMs  = Math.max(redoHintUntilMs, expireAt);
        }
    }

    /**
     * Computes up to three pushed word suggestions (no duplicates): caller-supplied
     * candidates first, then dictionary suggestions for the trailing word, or the
     * dictionary's top suggestions for the last deleted word when there is no word.
     */
    private static List<String> computePushedSuggestions(android.inputmethodservice.InputMethodService service,
                                                         String trailingText,
                                                         List<String> candidates) {
        List<String> out = new java.util.ArrayList<>();
        if (service == null || !suggestionsEnabled(service)) {
            return out;
        }

        // (1) Caller-supplied candidates take precedence.
        if (candidates != null) {
            for (String candidate : candidates) {
                if (candidate == null) continue;
                String trimmed = candidate.trim();
                if (!trimmed.isEmpty() && !out.contains(trimmed)) {
                    out.add(trimmed);
                }
                // Each source returns as soon as three words are collected, so later sources only
                // fill the places that remain.
                if (out.size() >= 3) return out;
            }
        }

        // The last deleted word is used when the trailing token is empty or not word-like, as
        // after "12 ", where the text after the final space is empty.
        String prefix = trailingText == null ? "" : trailingText.trim();
        if (!prefix.isEmpty() && WORD_PREFIX_PATTERN.matcher(prefix).matches()) {
            // (2) Dictionary prefix lookup.
            List<String> dictSugs = UserDictionaryHelper.getSuggestions(service, prefix, 3);
            if (dictSugs != null) {
                for (String sug : dictSugs) {
                    if (sug == null) continue;
                    String trimmed = sug.trim();
                    if (!trimmed.isEmpty() && !out.contains(trimmed)) out.add(trimmed);
                    if (out.size() >= 3) return out;
                }
            }
        } else {
            // (3) No word at the cursor: suggestions based on the last deleted word.
            List<String> topSugs =
                UserDictionaryHelper.getTopSuggestionsForEmpty(service, lastDeletedHintWord, 3);
            if (topSugs != null) {
                for (String sug : topSugs) {
                    if (sug == null) continue;
                    String trimmed = sug.trim();
                    if (!trimmed.isEmpty() && !out.contains(trimmed)) out.add(trimmed);
                    if (out.size() >= 3) return out;
                }
            }
        }
        return out;
    }

    /**
     * Tries TextHistoryManager first and falls back to UndoRedoHelper only if the first undid
     * nothing. On success it extends the hint and recomputes the chips at once.
     */
    private static class UndoActionPill extends CopiedPill {
        UndoActionPill() {
            super("undo", "↶ Undo Teks", "undo_action");
        }
        @Override
        public void execute(android.inputmethodservice.InputMethodService service,
                            android.view.inputmethod.InputConnection ic) {
            if (TextHistoryManager.undo(ic) || UndoRedoHelper.undo(ic)) {
                notifyUndoRedoExecuted(true);
                updateCursorChips(service, ic);
            }
        }
    }

    private static class RedoActionPill extends CopiedPill {
        RedoActionPill() {
            // Shares the "undo_action" type with the undo pill, so both get the same styling and
            // click path; their different labels and texts keep them apart in the signature.
            super("redo", "↷ Redo Teks", "undo_action");
        }
        @Override
        public void execute(android.inputmethodservice.InputMethodService service,
                            android.view.inputmethod.InputConnection ic) {
            if (TextHistoryManager.redo(ic) || UndoRedoHelper.redo(ic)) {
                notifyUndoRedoExecuted(false);
                updateCursorChips(service, ic);
            }
        }
    }

    /**
     * Commits a suggested word in place of the fragment before the cursor, re-reading 40
     * characters at click time. The fragment is deleted only when it is word-like, so after "12ab"
     * nothing is deleted and the word is inserted after it.
     */
    private static class SuggestedWordPill extends CopiedPill {
        private final String word;
        SuggestedWordPill(String word) {
            super(word, word, "pushed_cand");
            this.word = word;
        }
        @Override
        public void execute(android.inputmethodservice.InputMethodService service,
                            android.view.inputmethod.InputConnection ic) {
            if (ic == null || word == null || word.isEmpty()) return;
            try {
                CharSequence beforeCursor = ic.getTextBeforeCursor(40, 0);
                String before = beforeCursor != null ? beforeCursor.toString() : "";
                int sep = Math.max(before.lastIndexOf(' '),
                        Math.max(before.lastIndexOf('\n'), before.lastIndexOf('\t')));
                String prefix = sep == -1 ? before : before.substring(sep + 1);
                if (!prefix.isEmpty() && WORD_PREFIX_PATTERN.matcher(prefix).matches()) {
                    ic.deleteSurroundingText(prefix.length(), 0);
                }
                CommitDispatcher.dispatchCommit(service, word + " ");
                UserDictionaryHelper.learnWord(service, word);
                // After the commit, a history snapshot is recorded and the hint state is cleared,
                // so the following recompute drops the undo pills.
                TextHistoryManager.recordImmediate(ic);
                undoHintUntilMs = 0;
                redoHintUntilMs = 0;
                lastDeletedHintWord = "";
                updateCursorChips(service, ic);
            } catch (Throwable ignored) {}
        }
    }
    
    /**
     * Unlike clearChips, this keeps the candidates and the prefix; it also closes the hint window
     * and forgets the delete word before sliding back to the toolbar.
     */
    public static class DismissClickListener implements android.view.View.OnClickListener {
        private final android.inputmethodservice.InputMethodService service;
        public DismissClickListener(android.inputmethodservice.InputMethodService service) {
            this.service = service;
        }
        @Override
        public void onClick(android.view.View view) {
            recentCopyPill = null;
            undoHintUntilMs = 0;
            redoHintUntilMs = 0;
            lastDeletedHintWord = "";
            cursorChips.clear();
            lastPillsSig = "";
            if (pillsContainer != null) {
                pillsContainer.removeAllViews();
            }
            switchMode(service, MODE_TOOLBAR, true);
        }
    }

    public static class PillClickListener implements android.view.View.OnClickListener {
        private final android.inputmethodservice.InputMethodService service;
        private final CopiedPill pill;
        public PillClickListener(android.inputmethodservice.InputMethodService service, CopiedPill pill) {
            this.service = service;
            this.pill = pill;
        }
        @Override
        public void onClick(android.view.View view) {
            onPillClick(service, pill);
        }
    }

    /**
     * End action of an outgoing slide. It does nothing if a newer switch has happened since;
     * otherwise it hides the panel, restores its translation and alpha for its next entry, and
     * hides the slot when the toolbar is now active.
     */
    private static class HideOutgoingRunnable implements Runnable {
        private final View outgoing;
        private final int targetMode;
        private final int expectedGen;
        HideOutgoingRunnable(View outgoing, int targetMode, int expectedGen) {
            this.outgoing = outgoing;
            this.targetMode = targetMode;
            this.expectedGen = expectedGen;
        }
        @Override
        public void run() {
            if (expectedGen != modeTransitionGen) return;
            if (outgoing != null) {
                outgoing.setVisibility(View.GONE);
                outgoing.setTranslationX(0f);
                outgoing.setAlpha(1f);
            }
            if (targetMode == MODE_TOOLBAR && dynamicSlot != null) dynamicSlot.setVisibility(View.GONE);
        }
    }

    /**
     * Resets all per-field state for a new editor: pills, candidates, diff caches, the hint window
     * and the lock. It then starts a fresh history session, refreshes rates if due, adds autofill
     * pills for login or form fields, starts a device sync and posts a render. A failure in the
     * external steps is swallowed.
     */
    public static void onStartInput(android.inputmethodservice.InputMethodService service, android.view.inputmethod.EditorInfo info) {
        cursorChips.clear();
        currentCandidates.clear();
        currentPrefix = "";
        // Null word caches make sure the first candidate populate in the new field writes its
        // words.
        lastCandW1 = null;
        lastCandW2 = null;
        lastCandW3 = null;
        lastPillsSig = "";
        lastDeletedHintWord = "";
        forwardCharsSinceDelete = 0;
        manualToolbarLock = false;
        undoHintUntilMs = 0;
        redoHintUntilMs = 0;
        modeTransitionGen++; // Invalidate any in-flight hide cleanup from previous input session.

        // Start a fresh undo/redo session
        if (service != null) {
            try {
                TextHistoryManager.startNewSessionAsync(service.getCurrentInputConnection());
                UndoRedoHelper.onSessionStart(""); // empty baseline
                lastSeenEditorText = "";
                
                WorldCurrencyRepository.refreshRatesIfDue(service);
                VoiceOverlayPanel.onWindowShown(service);
            } catch (Throwable ignored) {}
        }

        try {
            if (service != null && RemoteControlManager.isFeatureEnabled(service, "autofill")
                    && QuickProfileAutoFillHelper.isFormLoginOrCredentialField(info)) {
                // One pill per chip with a non-blank value, in the helper's order, labelled with
                // icon, label and value. These "autofill" pills are not smart, so they show among
                // the three mixed pills when nothing with higher priority is present.
                for (QuickProfileAutoFillHelper.ChipItem ch : QuickProfileAutoFillHelper.getOrderedChips(service, info)) {
                    if (ch.value != null && !ch.value.trim().isEmpty()) {
                        String pillLabel = ch.icon + " " + ch.label + ": " + ch.value;
                        cursorChips.add(new AutofillItemPill(ch.value, pillLabel));
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Background device sync on input start.
        if (service != null) {
            try { DeviceRegistryHelper.syncDeviceAsync(service); } catch (Throwable ignored) {}
        }
        refreshPillsUI(service);
    }

    /**
     * Inserts the stored value at the cursor without deleting anything, then passes it to the
     * learner.
     */
    private static class AutofillItemPill extends CopiedPill {
        private final String itemValue;
        AutofillItemPill(String itemValue, String pillLabel) {
            super(itemValue, pillLabel, "autofill");
            this.itemValue = itemValue;
        }
        @Override
        public void execute(android.inputmethodservice.InputMethodService service, android.view.inputmethod.InputConnection ic) {
            if (ic != null && itemValue != null) {
                ic.commitText(itemValue, 1);
                QuickProfileAutoFillHelper.learnText(service, itemValue);
            }
        }
    }

    /**
     * A cursor move triggers an asynchronous re-sample and also schedules the debounced history
     * snapshot.
     */
    @SuppressWarnings("unused")
    public static void onSelectionChanged(android.inputmethodservice.InputMethodService svc,
                                          android.view.inputmethod.InputConnection ic) {
        postUpdateCursorChips(svc, ic);
        if (ic != null) {
            try { TextHistoryManager.scheduleDebouncedSnapshot(ic); } catch (Throwable ignored) {}
        }
    }

    private static final java.util.regex.Pattern CURRENCY_PATTERN = java.util.regex.Pattern.compile("(?:^|[^0-9A-Za-z])(\\d{1,3}(?:[.,]\\d{3})+(?:[.,]\\d{1,2})?|\\d+[.,]\\d{1,2}|\\d{3,12})$");

    /**
     * Carries the "action" type, so a click executes and removes it; it counts for the smart panel
     * only through the instanceof check in the render. It opens the currency tab with the click's
     * service, falling back to the weakly held one.
     */
    private static class CurrencyKursPill extends CopiedPill {
        private final java.lang.ref.WeakReference<android.inputmethodservice.InputMethodService> serviceRef;
        CurrencyKursPill(android.inputmethodservice.InputMethodService svc) {
            super("\uD83D\uDCC5 Kurs", "\uD83D\uDCC5 Kurs", "action");
            this.serviceRef = new java.lang.ref.WeakReference<>(svc);
        }
        @Override
        public void execute(android.inputmethodservice.InputMethodService service,
                            android.view.inputmethod.InputConnection ic) {
            android.inputmethodservice.InputMethodService s = service != null ? service : serviceRef.get();
            if (s != null) CalculatorKeyboardHelper.openCurrencyTab(s);
        }
    }
}
