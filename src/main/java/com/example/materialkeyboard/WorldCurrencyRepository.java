package com.example.materialkeyboard;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Currencies for the dynamic bar and the calculator: finds an amount with its currency at the end
 * of typed text ("10 usd", "Rp 50rb", "$12.5", "150.000"), reads smart numbers (rb/k, jt, M),
 * resolves aliases, formats per currency and converts with exchange rates cached in
 * SharedPreferences and refreshed over HTTP from the rates server.
 */
public class WorldCurrencyRepository {

    private static final String PREF_NAME = "zboard_feature_prefs";
    private static final String KEY_TARGET_CURRENCY = "key_target_currency";
    private static final String RATES_PREF = "zboard_currency_rates";
    private static final String KEY_RATES_JSON = "rates_json";
    private static final String KEY_RATES_FETCHED_AT = "rates_fetched_at";

    /** Rates server; the system property points it elsewhere (a local stand-in). */
    public static final String RATES_BASE_URL = "https://rates.keyscafe.example";
    public static final String RATES_URL_PROPERTY = "keyscafe.rates.url";
    private static final long REFRESH_INTERVAL_MS = 6L * 60L * 60L * 1000L;

    /**
     * Units per US dollar used until the first successful refresh.
     */
    private static final String[][] OFFLINE_RATES = {
            {"USD", "1"}, {"IDR", "16300"}, {"EUR", "0.92"}, {"GBP", "0.79"}, {"JPY", "150"},
            {"SGD", "1.35"}, {"MYR", "4.7"}, {"SAR", "3.75"}, {"AUD", "1.52"}, {"KRW", "1380"}};

    private static final String[][] ALIASES = {
            {"USD", "usd", "$", "us$", "dollar", "dolar", "dollars"},
            {"IDR", "idr", "rp", "rp.", "rupiah"},
            {"EUR", "eur", "€", "euro", "euros"},
            {"GBP", "gbp", "£", "pound", "pounds", "poundsterling"},
            {"JPY", "jpy", "¥", "yen"},
            {"SGD", "sgd", "s$"},
            {"MYR", "myr", "rm", "ringgit"},
            {"SAR", "sar", "sr", "riyal"},
            {"AUD", "aud", "a$"},
            {"KRW", "krw", "₩", "won"}};

    public static class DetectedCurrency {
        public final double amount;
        public final String currencyCode;
        public final String rawMatch;
        public final boolean explicitUnit;

        public DetectedCurrency(double amount, String currencyCode, String rawMatch, boolean explicitUnit) {
            this.amount = amount;
            this.currencyCode = currencyCode;
            this.rawMatch = rawMatch;
            this.explicitUnit = explicitUnit;
        }
    }

    private static final String NUM = "\\d+(?:[.,]\\d+)*";
    /** A multiplier written straight after the number and ending the word. */
    private static final String SUFFIX = "((?:rb|ribu|k|jt|juta|m|miliar|b)(?=\\s|$))?";
    /** "10 usd", "50rb idr", "12,5 euro" at the end of the text. */
    private static final Pattern AMOUNT_THEN_UNIT = Pattern.compile(
            "(?:^|(?<=[^0-9A-Za-z]))(" + NUM + ")" + SUFFIX + "\\s*([A-Za-z$€£¥₩.]{1,10})$", Pattern.CASE_INSENSITIVE);
    /** "$10", "Rp 50.000", "usd 12" at the end of the text. */
    private static final Pattern UNIT_THEN_AMOUNT = Pattern.compile(
            "(?:^|(?<=[^0-9A-Za-z]))((?:[A-Za-z]{1,3}\\$|[A-Za-z]{2,3}\\.?|[$€£¥₩]))\\s?(" + NUM + ")" + SUFFIX + "$", Pattern.CASE_INSENSITIVE);
    /** A bare amount: grouped digits, a decimal amount or 3 to 12 digits (DynamicBarHelper's form), optionally with rb/jt. */
    private static final Pattern BARE_AMOUNT = Pattern.compile(
            "(?:^|(?<=[^0-9A-Za-z]))(\\d{1,3}(?:[.,]\\d{3})+(?:[.,]\\d{1,2})?|\\d+[.,]\\d{1,2}|\\d{3,12}|\\d+(?:[.,]\\d+)?\\s?(?:rb|ribu|jt|juta))$", Pattern.CASE_INSENSITIVE);

    /**
     * Null when the text does not end in an amount. An unknown unit word ("10 kg") is no currency.
     */
    public static DetectedCurrency detectCurrencyInput(String text, String baseCode) {
        if (text == null) return null;
        String t = text;
        int end = t.length();
        while (end > 0 && t.charAt(end - 1) == ' ') end--;
        // Trailing spaces belong to the match, so a pill that deletes rawMatch removes them too.
        String tail = t.substring(end);
        t = t.substring(0, end);
        if (t.isEmpty() || !DynamicBarHelper.hasAsciiDigit(t)) return null;

        Matcher m = AMOUNT_THEN_UNIT.matcher(t);
        if (m.find()) {
            String code = resolveAliasCode(m.group(3));
            if (code != null) {
                double amount = parseSmartNumber(m.group(1) + (m.group(2) != null ? m.group(2) : ""));
                return new DetectedCurrency(amount, code, m.group(0) + tail, true);
            }
        }
        m = UNIT_THEN_AMOUNT.matcher(t);
        if (m.find()) {
            String code = resolveAliasCode(m.group(1));
            if (code != null) {
                double amount = parseSmartNumber(m.group(2) + (m.group(3) != null ? m.group(3) : ""));
                return new DetectedCurrency(amount, code, m.group(0) + tail, true);
            }
        }
        m = BARE_AMOUNT.matcher(t);
        if (m.find()) {
            String base = baseCode != null ? baseCode.toUpperCase(Locale.ROOT) : "IDR";
            return new DetectedCurrency(parseSmartNumber(m.group(1)), base, m.group(0) + tail, false);
        }
        return null;
    }

    /**
     * Reads "150.000", "1,5", "50rb", "50k", "1,5jt", "2 juta", "3M". Separators follow
     * DynamicBarHelper.parseNumberAmount; unreadable text gives 0.
     */
    public static double parseSmartNumber(String s) {
        if (s == null) return 0.0;
        String t = s.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        double mul = 1.0;
        String[][] suffixes = {{"miliar", "1e9"}, {"ribu", "1e3"}, {"juta", "1e6"}, {"rb", "1e3"}, {"jt", "1e6"},
                {"k", "1e3"}, {"m", "1e6"}, {"b", "1e9"}};
        for (String[] sfx : suffixes) {
            if (t.endsWith(sfx[0]) && t.length() > sfx[0].length()) {
                t = t.substring(0, t.length() - sfx[0].length());
                mul = Double.parseDouble(sfx[1]);
                break;
            }
        }
        if (mul > 1.0) {
            // "1,5jt" and "1.5jt": a single separator before a multiplier is a decimal mark.
            if (t.matches("\\d+[.,]\\d{1,2}")) {
                try { return Double.parseDouble(t.replace(',', '.')) * mul; } catch (NumberFormatException ignored) {}
            }
        }
        return DynamicBarHelper.parseNumberAmount(t) * mul;
    }

    /**
     * ISO code for a code, symbol or name ("usd", "$", "rupiah"); any three-letter code with a
     * known rate also resolves. Null when unknown.
     */
    public static String resolveAliasCode(String alias) {
        if (alias == null) return null;
        String a = alias.trim().toLowerCase(Locale.ROOT);
        if (a.isEmpty()) return null;
        for (String[] row : ALIASES) {
            for (int i = 1; i < row.length; i++) {
                if (row[i].equals(a)) return row[0];
            }
        }
        if (a.length() == 3 && a.matches("[a-z]{3}")) {
            String code = a.toUpperCase(Locale.ROOT);
            if (cachedRates().containsKey(code)) return code;
        }
        return null;
    }

    private static DynamicBarHelper.CurrencyConfig configFor(String code) {
        for (DynamicBarHelper.CurrencyConfig c : DynamicBarHelper.SUPPORTED_CURRENCIES) {
            if (c.code.equalsIgnoreCase(code)) return c;
        }
        return null;
    }

    private static boolean isZeroDecimal(String code) {
        return "IDR".equalsIgnoreCase(code) || "JPY".equalsIgnoreCase(code) || "KRW".equalsIgnoreCase(code);
    }

    /** "Rp160.000", "$10.5", "€9,2"; codes without a known symbol get the code in front. */
    public static String formatWithSymbol(double value, String code) {
        DynamicBarHelper.CurrencyConfig c = configFor(code);
        if (c == null) return (code == null ? "" : code.toUpperCase(Locale.ROOT) + " ") + formatAmount(value, code);
        return c.symbol + formatAmount(value, code);
    }

    /** The number alone, grouped as the currency writes it; IDR, JPY and KRW have no cents. */
    public static String formatAmount(double value, String code) {
        double v = isZeroDecimal(code) ? Math.round(value) : Math.round(value * 100.0) / 100.0;
        DynamicBarHelper.CurrencyConfig c = configFor(code);
        if (c == null) c = DynamicBarHelper.SUPPORTED_CURRENCIES[1];
        return DynamicBarHelper.formatAmountNumber(v, c);
    }

    /** The currency conversions go to; USD unless the user picked another in the calculator. */
    public static String getTargetCurrencyCode(Context ctx) {
        if (ctx == null) return "USD";
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_TARGET_CURRENCY, "USD");
    }

    static void setTargetCurrencyCode(Context ctx, String code) {
        if (ctx == null || code == null) return;
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_TARGET_CURRENCY, code.toUpperCase(Locale.ROOT)).apply();
    }

    /** Converts through the US dollar. A code with no rate gives NaN (no conversion). */
    public static double convert(Context ctx, double amount, String from, String to) {
        if (from == null || to == null || from.equalsIgnoreCase(to)) return amount;
        loadRates(ctx);
        Map<String, Double> rates = cachedRates();
        Double rf = rates.get(from.toUpperCase(Locale.ROOT));
        Double rt = rates.get(to.toUpperCase(Locale.ROOT));
        if (rf == null || rt == null || rf <= 0) return Double.NaN;
        return amount / rf * rt;
    }

    // ── Rates cache ──────────────────────────────────────────────────────

    private static volatile Map<String, Double> rates = null;
    private static final AtomicBoolean fetching = new AtomicBoolean(false);

    private static Map<String, Double> cachedRates() {
        Map<String, Double> r = rates;
        if (r != null) return r;
        Map<String, Double> def = new HashMap<>();
        for (String[] row : OFFLINE_RATES) def.put(row[0], Double.parseDouble(row[1]));
        return def;
    }

    private static void loadRates(Context ctx) {
        if (rates != null || ctx == null) return;
        String json = ctx.getSharedPreferences(RATES_PREF, Context.MODE_PRIVATE).getString(KEY_RATES_JSON, null);
        Map<String, Double> parsed = parseRates(json);
        rates = parsed != null ? parsed : cachedRates();
    }

    /**
     * {"base":"USD","rates":{"IDR":16300,...}}; rates of another base are turned into per-USD and
     * go over the offline table, so a currency the feed does not list keeps the app's own rate.
     */
    private static Map<String, Double> parseRates(String json) {
        if (json == null) return null;
        try {
            JSONObject root = new JSONObject(json);
            JSONObject r = root.getJSONObject("rates");
            String base = root.optString("base", "USD").toUpperCase(Locale.ROOT);
            Map<String, Double> out = new HashMap<>();
            Iterator<String> keys = r.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                double v = r.optDouble(k, 0);
                if (v > 0) out.put(k.toUpperCase(Locale.ROOT), v);
            }
            out.put(base, 1.0);
            Double usd = out.get("USD");
            if (usd == null) return null;
            Map<String, Double> perUsd = new HashMap<>();
            for (String[] row : OFFLINE_RATES) perUsd.put(row[0], Double.parseDouble(row[1]));
            for (Map.Entry<String, Double> e : out.entrySet()) perUsd.put(e.getKey(), e.getValue() / usd);
            return perUsd;
        } catch (Throwable t) {
            return null;
        }
    }

    static String ratesUrl() {
        return System.getProperty(RATES_URL_PROPERTY, RATES_BASE_URL) + "/v1/latest?base=USD";
    }

    /** Fetches new rates in the background when the cached ones are older than six hours. */
    public static void refreshRatesIfDue(Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        loadRates(app);
        long fetchedAt = app.getSharedPreferences(RATES_PREF, Context.MODE_PRIVATE).getLong(KEY_RATES_FETCHED_AT, 0L);
        if (System.currentTimeMillis() - fetchedAt < REFRESH_INTERVAL_MS) return;
        if (!fetching.compareAndSet(false, true)) return;
        // Its own thread: a slow network must not hold up the shared worker that samples the editor.
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try { fetchRates(app); } finally { fetching.set(false); }
            }
        }, "zboard-rates");
        t.setDaemon(true);
        t.start();
    }

    private static void fetchRates(Context app) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(ratesUrl()).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() != 200) return;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            String json = bos.toString("UTF-8");
            Map<String, Double> parsed = parseRates(json);
            if (parsed == null) return;
            rates = parsed;
            SharedPreferences.Editor ed = app.getSharedPreferences(RATES_PREF, Context.MODE_PRIVATE).edit();
            ed.putString(KEY_RATES_JSON, json).putLong(KEY_RATES_FETCHED_AT, System.currentTimeMillis()).apply();
        } catch (Throwable ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
