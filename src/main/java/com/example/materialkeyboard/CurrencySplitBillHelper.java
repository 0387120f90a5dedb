/*
 * Looks at the text just before the cursor for either a split-bill expression (digits, two
 * slashes, digits) or a trailing run of digits. It turns the match into pill actions through
 * DynamicBarHelper, each of which replaces the typed characters with Indonesian-formatted text.
 * The split-bill check runs first, and when it registers a pill the amount check is skipped. The
 * static formatters hand the currency symbol and grouping to
 * WorldCurrencyRepository.formatWithSymbol. Each pill deletes exactly as many characters as were
 * matched, so the cursor must still sit right after them when the pill runs.
 */
package com.example.materialkeyboard;

import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.InputConnection;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CurrencySplitBillHelper {

    // Pattern 1: Split Bill 'total//people' (e.g. 150000//4)
    // Search at the end of the text before cursor
    private static final Pattern SPLIT_BILL_PATTERN = Pattern.compile("(\\d{3,12})//(\\d{1,3})$");

    // Pattern 2: Trailing numeric amount of 4-12 digits (e.g. 50000)
    private static final Pattern CURRENCY_PATTERN = Pattern.compile("(?<!\\d)(\\d{4,12})$");

    public static String formatRupiah(long amount) {
        return WorldCurrencyRepository.formatWithSymbol(amount, "IDR");
    }

    public static String formatSplitBill(long amount, int people) {
        // Widens the long amount to double and uses the IDR code.
        return formatSplitBill(amount, people, "IDR");
    }

    public static String formatSplitBill(double amount, int people, String currencyCode) {
        // Returns an empty string instead of dividing by zero or by a negative count.
        if (people <= 0) return "";
        double perPerson = amount / people;
        
        // Round the per-person share for zero-decimal currencies
        if ("IDR".equalsIgnoreCase(currencyCode) || "JPY".equalsIgnoreCase(currencyCode) || "KRW".equalsIgnoreCase(currencyCode)) {
            // Math.round gives a long that is stored back as a double; for example 100000 / 3 =
            // 33333.33 becomes 33333.
            perPerson = Math.round(perPerson);
        }
        
        String totalFmt = WorldCurrencyRepository.formatWithSymbol(amount, currencyCode);
        String perPersonFmt = WorldCurrencyRepository.formatWithSymbol(perPerson, currencyCode);
        return "Total " + totalFmt + " ÷ " + people + " orang = " + perPersonFmt + "/orang";
    }

    /**
     * Checks text before cursor and surfaces dynamic pill actions for splitting bills or converting currency.
     * Returns true if it registered any actionable pills.
     */
    public static boolean checkAndSurfaceChips(InputMethodService ims, InputConnection ic) {
        if (ims == null || ic == null) return false;
        try {
            // 35 characters is more than the longest split form, which is 12 + 2 + 3 = 17
            // characters.
            CharSequence before = ic.getTextBeforeCursor(35, 0);
            if (before == null || before.length() == 0) return false;
            String text = before.toString();

            // 1. Split bill match like '150000//4'
            Matcher mSplit = SPLIT_BILL_PATTERN.matcher(text);
            if (mSplit.find()) {
                String rawMatch = mSplit.group(0);
                long total = Long.parseLong(mSplit.group(1));
                int people = Integer.parseInt(mSplit.group(2));
                if (people > 0) {
                    // Rounds to whole units, so 100000//3 gives 33333.33 and then 33333.
                    long perPerson = Math.round((double) total / people);
                    // The id-ID locale groups digits with periods, so 150000 is shown as
                    // "Rp150.000".
                    NumberFormat nf = NumberFormat.getInstance(new Locale("id", "ID"));
                    String totalStr = "Rp" + nf.format(total);
                    String perPersonStr = "Rp" + nf.format(perPerson);

                    String actionText = "Total " + totalStr + " ÷ " + people + " orang = " + perPersonStr + "/orang";
                    String title = "👥 Patungan: " + perPersonStr + " / org";

                    // The anonymous pill captures rawMatch and actionText; on execute it deletes
                    // rawMatch.length() characters, which is 9 for "150000//4", then commits the
                    // sentence.
                    DynamicBarHelper.addQuickActionPill(new DynamicBarHelper.CopiedPill(actionText, title, "split_bill") {
                        @Override
                        public void execute(InputMethodService service, InputConnection conn) {
                            if (conn != null) {
                                conn.deleteSurroundingText(rawMatch.length(), 0);
                                conn.commitText(actionText, 1);
                            }
                        }
                    });
                    DynamicBarHelper.refreshPillsUI(ims);
                    // Returning here means a split match never also surfaces the amount pills.
                    return true;
                }
            }

            // 2. Trailing amount match like '50000'
            Matcher mCur = CURRENCY_PATTERN.matcher(text);
            // Needs at least four trailing digits, and 12 digits always fit in a long, so
            // parseLong cannot overflow.
            if (mCur.find()) {
                String rawDigits = mCur.group(1);
                long amount = Long.parseLong(rawDigits);

                NumberFormat nf = NumberFormat.getInstance(new Locale("id", "ID"));
                String rpFormat = "Rp" + nf.format(amount);
                String plainFormat = nf.format(amount);

                // Two alternatives are offered, one with the "Rp" prefix and one with grouping
                // only; both replace rawDigits.length() characters.
                DynamicBarHelper.addQuickActionPill(new DynamicBarHelper.CopiedPill(rpFormat, "💰 " + rpFormat, "currency_rp") {
                    @Override
                    public void execute(InputMethodService service, InputConnection conn) {
                        if (conn != null) {
                            conn.deleteSurroundingText(rawDigits.length(), 0);
                            conn.commitText(rpFormat, 1);
                        }
                    }
                });

                DynamicBarHelper.addQuickActionPill(new DynamicBarHelper.CopiedPill(plainFormat, plainFormat, "currency_num") {
                    @Override
                    public void execute(InputMethodService service, InputConnection conn) {
                        if (conn != null) {
                            conn.deleteSurroundingText(rawDigits.length(), 0);
                            conn.commitText(plainFormat, 1);
                        }
                    }
                });

                DynamicBarHelper.refreshPillsUI(ims);
                return true;
            }

        } catch (Exception ignored) {}
        return false;
    }
}
