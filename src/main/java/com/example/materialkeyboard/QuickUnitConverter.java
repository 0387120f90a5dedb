/*
 * Recognizes a clock time with a zone tag, a temperature, or a length or weight at the very end of
 * the text before the cursor, and turns it into a converted string. evaluate tries the three
 * patterns in a fixed order and returns the first successful conversion as a ConvertResult, or
 * null. checkAndSurfaceChips reads the text before the cursor, runs evaluate, and registers a pill
 * whose action replaces the matched text with the converted one.
 */
package com.example.materialkeyboard;

import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.InputConnection;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuickUnitConverter {

    /**
     * Rounds to at most two decimals and drops trailing zeros, so 86.0 prints as "86" and 37.777…
     * as "37.78"; the US symbols keep the dot separator whatever the device locale.
     */
    private static final DecimalFormat DF = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));

    /**
     * The $ anchor means only a number and unit at the end of the text match, and find starts at
     * the first digit from which the match can reach that end, so "walk 12.5 km" yields 12.5 and
     * "km". Every unit alternative, once lowercased, has its own branch in evaluate.
     */
    private static final Pattern UNIT_PATTERN = Pattern.compile(
            "(\\d+(?:\\.\\d+)?)\\s*(km|miles?|mi|cm|inch(?:es)?|in|kg|lbs?|pon)$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * The degree sign is optional, so "30c" and "30°C" both match. A minus right after a digit,
     * as in "20-25c", is a range dash rather than a sign.
     */
    private static final Pattern TEMP_PATTERN = Pattern.compile(
            "((?<!\\d)-?\\d+(?:\\.\\d+)?)\\s*(°?c|°?f)$",
            Pattern.CASE_INSENSITIVE
    );

    private static final Pattern TIMEZONE_PATTERN = Pattern.compile(
            "(\\d{1,2})[:.](\\d{2})\\s*(wib|wita|wit)$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * rawMatch is the exact matched suffix, including any spaces between number and unit, and is
     * what the pill deletes. convertedText replaces it, chipLabel is that text behind an emoji,
     * and type is "timezone", "temperature", "length" or "weight".
     */
    public static class ConvertResult {
        public String rawMatch;
        public String convertedText;
        public String chipLabel;
        public String type;

        public ConvertResult(String rawMatch, String convertedText, String chipLabel, String type) {
            this.rawMatch = rawMatch;
            this.convertedText = convertedText;
            this.chipLabel = chipLabel;
            this.type = type;
        }
    }

    public static ConvertResult evaluate(String text) {
        if (text == null || text.length() == 0) return null;

        // 1. Timezone check
        Matcher timeMatcher = TIMEZONE_PATTERN.matcher(text);
        if (timeMatcher.find()) {
            String raw = timeMatcher.group(0);
            int hour = Integer.parseInt(timeMatcher.group(1));
            int min = Integer.parseInt(timeMatcher.group(2));
            String zone = timeMatcher.group(3).toLowerCase(Locale.US);

            // An out-of-range time such as "25:00 wib" is not converted here and falls through to
            // the later checks.
            if (hour >= 0 && hour < 24 && min >= 0 && min < 60) {
                // The input is first normalized to WIB, with WITA treated as one hour ahead and
                // WIT as two. Adding 24 before the modulo wraps a negative hour, so "00:15 wita"
                // gives WIB hour 23.
                int wibHour = hour;
                if ("wita".equals(zone)) {
                    wibHour -= 1;
                    wibHour = (wibHour + 24) % 24;
                } else if ("wit".equals(zone)) {
                    wibHour -= 2;
                    wibHour = (wibHour + 24) % 24;
                }

                // Continuing the example, WIB 23 gives WITA 0 and WIT 1, so the result is "23:15
                // WIB | 01:15 WIT". Minutes are never changed, and the zone that was typed is left
                // out of the output.
                int witaHour = (wibHour + 1) % 24;
                int witHour = (wibHour + 2) % 24;

                String wibStr = String.format(Locale.US, "%02d:%02d WIB", wibHour, min);
                String witaStr = String.format(Locale.US, "%02d:%02d WITA", witaHour, min);
                String witStr = String.format(Locale.US, "%02d:%02d WIT", witHour, min);

                String convertedText;
                String chipLabel;
                if ("wib".equals(zone)) {
                    convertedText = witaStr + " | " + witStr;
                    chipLabel = "🕒 " + witaStr + " | " + witStr;
                } else if ("wita".equals(zone)) {
                    convertedText = wibStr + " | " + witStr;
                    chipLabel = "🕒 " + wibStr + " | " + witStr;
                } else {
                    convertedText = wibStr + " | " + witaStr;
                    chipLabel = "🕒 " + wibStr + " | " + witaStr;
                }
                return new ConvertResult(raw, convertedText, chipLabel, "timezone");
            }
        }

        // 2. Temperature check
        Matcher tempMatcher = TEMP_PATTERN.matcher(text);
        if (tempMatcher.find()) {
            String raw = tempMatcher.group(0);
            // The group holds an optional minus sign and digits with an optional fraction, so the
            // parse cannot see an exponent.
            double val = Double.parseDouble(tempMatcher.group(1));
            String u = tempMatcher.group(2).toLowerCase(Locale.US);

            // Both "c" and "°c" end with c. For example, "30c" gives 30 * 9 / 5 + 32 = 86, shown
            // as "86°F", and "100f" gives (100 - 32) * 5 / 9, shown as "37.78°C".
            if (u.endsWith("c")) {
                double f = (val * 9.0 / 5.0) + 32.0;
                String ftxt = DF.format(f) + "°F";
                return new ConvertResult(raw, ftxt, "🌡️ " + ftxt, "temperature");
            } else {
                double c = (val - 32.0) * 5.0 / 9.0;
                String ctxt = DF.format(c) + "°C";
                return new ConvertResult(raw, ctxt, "🌡️ " + ctxt, "temperature");
            }
        }

        // 3. Length / Weight check
        Matcher unitMatcher = UNIT_PATTERN.matcher(text);
        if (unitMatcher.find()) {
            String raw = unitMatcher.group(0);
            double val = Double.parseDouble(unitMatcher.group(1));
            String u = unitMatcher.group(2).toLowerCase(Locale.US);

            // "5 km" gives 5 * 0.621371 = 3.106855, formatted as "3.11 miles". Because the unit
            // was lowercased, "KM" takes this branch too.
            if ("km".equals(u)) {
                double mi = val * 0.621371;
                String t = DF.format(mi) + " miles";
                return new ConvertResult(raw, t, "📏 " + t, "length");
            }
            if ("mile".equals(u) || "miles".equals(u) || "mi".equals(u)) {
                double km = val * 1.60934;
                String t = DF.format(km) + " km";
                return new ConvertResult(raw, t, "📏 " + t, "length");
            }
            if ("cm".equals(u)) {
                double inches = val * 0.393701;
                String t = DF.format(inches) + " inch";
                return new ConvertResult(raw, t, "📏 " + t, "length");
            }
            if ("in".equals(u) || "inch".equals(u) || "inches".equals(u)) {
                double cm = val * 2.54;
                String t = DF.format(cm) + " cm";
                return new ConvertResult(raw, t, "📏 " + t, "length");
            }
            if ("kg".equals(u)) {
                double lb = val * 2.20462;
                String t = DF.format(lb) + " lbs";
                return new ConvertResult(raw, t, "⚖️ " + t, "weight");
            }
            if ("lb".equals(u) || "lbs".equals(u) || "pon".equals(u)) {
                double kg = val * 0.453592;
                String t = DF.format(kg) + " kg";
                return new ConvertResult(raw, t, "⚖️ " + t, "weight");
            }
        }

        return null;
    }

    /**
     * Evaluates & surfaces Quick Conversion Chip inside Top Dynamic Utility Bar
     */
    public static boolean checkAndSurfaceChips(InputMethodService service, InputConnection ic) {
        // Returns true only when a conversion was found and a pill was added. It returns false for
        // missing arguments, no text before the cursor, no match, or any exception.
        if (service == null || ic == null) return false;
        try {
            // Reading only the last 25 characters is enough because every pattern is anchored at
            // the end of this text.
            CharSequence before = ic.getTextBeforeCursor(25, 0);
            if (before == null || before.length() == 0) return false;

            String raw = before.toString();
            final ConvertResult cr = evaluate(raw);
            if (cr != null) {
                DynamicBarHelper.addQuickActionPill(new DynamicBarHelper.CopiedPill(
                        cr.convertedText, cr.chipLabel, "unit_converter") {
                    @Override
                    public void execute(InputMethodService svc, InputConnection conn) {
                        if (conn != null) {
                            // Deletes rawMatch.length() characters just before the cursor, counted
                            // at evaluation time, so it removes the right text only if the cursor
                            // still sits right after that match. The converted text is then
                            // committed with the cursor placed after it.
                            conn.deleteSurroundingText(cr.rawMatch.length(), 0);
                            conn.commitText(cr.convertedText, 1);
                        }
                    }
                });
                DynamicBarHelper.refreshPillsUI(service);
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }
}
