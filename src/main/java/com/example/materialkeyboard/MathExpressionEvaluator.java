package com.example.materialkeyboard;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Utility untuk mendeteksi dan mengevaluasi ekspresi matematika
 * dari teks di sekitar kursor (memory sheet style).
 * 
 * Dukung operator: + - * / % dan grouping ()
 * Output: format Indonesia (titik ribuan, koma desimal)
 */
public class MathExpressionEvaluator {

    /**
     * formulaLength and rawFormula cover the text from the expression start to the cursor,
     * including any '=' and trailing spaces. The caller can therefore replace that whole span.
     */
    public static class Result {
        /** Teks asli ekspresi (e.g. "1000x99") */
        public String rawFormula;
        /** Hasil numerik */
        public double value;
        /** Hasil dalam format Indonesia (e.g. "10.000.000") */
        public String formattedResult;
        /** Hasil tanpa format (e.g. "10000000") */
        public String rawResult;
        /** Bentuk chip insert ("= 10.000.000") */
        public String chipInsert;
        /** Bentuk chip replace ("Ganti jadi 10000000") */
        public String chipReplace;
        /**
         * Apakah user sudah mengetik "=" sehingga ekspresi sudah "ditutup"?
         * Jika true → trigger dari "=" → evaluator ambil FULL ekspresi sebelum "=".
         * Jika false → "instan solve" (hasil muncul tanpa harus mengetik "=").
         */
        public boolean hasEquals;
        /** Panjang ekspresi dari kursor mundur (includes "="/whitespace) */
        public int formulaLength;

        public Result(String raw, int len, double val, String fmt, String rawRes, boolean hasEq) {
            this.rawFormula = raw;
            this.formulaLength = len;
            this.value = val;
            this.formattedResult = fmt;
            this.rawResult = rawRes;
            this.hasEquals = hasEq;
            this.chipInsert = "= " + fmt;
            this.chipReplace = "Ganti jadi " + rawRes;
        }

        /** Default hasEquals=true. */
        public Result(String raw, int len, double val, String fmt, String rawRes) {
            this(raw, len, val, fmt, rawRes, true);
        }
    }

    /**
     * Scan teks di sekitar kursor untuk mendeteksi ekspresi matematika.
     * Berjalan mundur dari posisi kursor, mencari angka + operator.
     * 
     * Aturan (instan solve):
     * - Ekspresi minimal harus ada angka dan operator (1x1 cukup!)
     * - Separator spasi/whitespace diperbolehkan di antara token
     * 
     * @return Result jika ekspresi valid terdeteksi, null jika tidak
     */
    public static Result extractAndEvaluate(CharSequence beforeCursor) {
        // Fewer than two characters can't hold both a number and an operator.
        if (beforeCursor == null || beforeCursor.length() < 2) return null;

        // Skip trailing spaces (saat user baru saja mengetik spasi setelah ekspresi)
        int end = beforeCursor.length();
        while (end > 0 && (beforeCursor.charAt(end-1) == ' ' || beforeCursor.charAt(end-1) == '\t')) {
            end--;
        }
        boolean hasEquals = false;
        // A trailing '=' marks a closed expression and is stepped over, together with the spaces
        // before it.
        if (end > 0 && beforeCursor.charAt(end-1) == '=') {
            hasEquals = true;
            end--;
            while (end > 0 && (beforeCursor.charAt(end-1) == ' ' || beforeCursor.charAt(end-1) == '\t')) {
                end--;
            }
        }

        // Scan mundur mencari pola ekspresi
        int start = end;
        boolean hasOperator = false;
        boolean hasNumber = false;
        int parenDepth = 0;

        // Walks back while characters can belong to an expression. Any other character, such as a
        // letter other than x or X, ends it. Example: for "harga 1000x99 = " the scan stops at
        // 'a', and after trimming the formula is "1000x99 = " with length 10.
        while (start > 0) {
            char c = beforeCursor.charAt(start - 1);
            
            if (Character.isDigit(c)) {
                hasNumber = true;
                start--;
            } else if (c == '.' || c == ',') {
                // Bagian dari angka (desimal atau ribuan)
                start--;
            } else if (isOperator(c)) {
                hasOperator = true;
                start--;
            } else if (c == ')') {
                parenDepth++;
                start--;
            } else if (c == '(') {
                if (parenDepth > 0) {
                    parenDepth--;
                }
                start--;
            } else if (c == ' ' || c == '\t') {
                // Separator — skip (diizinkan dalam ekspresi)
                start--;
            } else {
                break; // Karakter lain → batas ekspresi
            }
        }

        // Trim leading whitespace and leading operators that cannot start an expression
        while (start < end && (beforeCursor.charAt(start) == ' ' || beforeCursor.charAt(start) == '\t'
                || beforeCursor.charAt(start) == '*' || beforeCursor.charAt(start) == '/'
                || beforeCursor.charAt(start) == '%' || beforeCursor.charAt(start) == '×'
                || beforeCursor.charAt(start) == '÷' || beforeCursor.charAt(start) == 'x'
                || beforeCursor.charAt(start) == 'X')) {
            // Spaces and binary-only operators can't start an expression. '+', '-' and '(' are
            // kept because they can.
            start++;
        }

        // Validasi minimal (aturan INSTAN SOLVE):
        // Minimal: angka + operator (contoh: "1x1")
        if (!hasNumber || !hasOperator) return null;
        // Also rejects input made only of whitespace or leading operators.
        if (start >= end) return null;

        // Tanpa "=", pastikan karakter terakhir adalah angka atau ')' atau '%'
        // agar user belum ketik operator menggantung
        if (!hasEquals) {
            // Without '=', "5+" is rejected, so no result appears while an operand is still being
            // typed.
            char lastChar = beforeCursor.charAt(end - 1);
            // Izinkan % (persen) langsung diakhiri tanpa harus angka
            if (!Character.isDigit(lastChar) && lastChar != ')' && lastChar != '%') return null;
        }

        // Extract sub-string ekspresi
        String cleanExpr = beforeCursor.subSequence(start, end).toString().trim();
        if (cleanExpr.isEmpty()) return null;

        // Try evaluate
        try {
            Double result = evaluate(cleanExpr);
            if (result == null || Double.isInfinite(result) || Double.isNaN(result)) return null;

            // Measured to the real end of the text, not to end, so the skipped '=' and spaces are
            // included.
            int fullLength = beforeCursor.length() - start;
            String fullRawFormula = beforeCursor.subSequence(start, beforeCursor.length()).toString();
            String rawResult = formatRaw(result);
            String fmtResult = formatIndonesian(result);

            return new Result(fullRawFormula, fullLength, result, fmtResult, rawResult, hasEquals);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isOperator(char c) {
        return c == '+' || c == '-' || c == '*' || c == '/' || c == '%'
            || c == 'x' || c == 'X' || c == '×' || c == '÷';
    }

    // ==========================================
    // EVALUASI EKSPRESI (recursive descent parser)
    // ==========================================

    /**
     * Parse dan evaluate ekspresi matematika.
     */
    public static Double evaluate(String expr) {
        // All spaces are removed, so the parser never sees one. Every 'x' or 'X' becomes '*'.
        if (expr == null) return null;
        // Normalize: x → *, × → *, ÷ → /
        expr = expr.replace('×', '*').replace('÷', '/')
                   .replace("x", "*").replace("X", "*")
                   .replace(" ", "");
        
        // Returns null on any parse error, division or modulo by zero, a bad number such as
        // "1.2.3", or leftover input.
        Parser parser = new Parser(expr);
        return parser.parse();
    }

    private static class Parser {
        private final String expr;
        private int pos;
        /**
         * Current character, or -1 past the end. pos always points one past ch.
         */
        private int ch;

        Parser(String expr) {
            this.expr = expr;
            this.pos = 0;
            nextChar();
        }

        void nextChar() {
            ch = (pos < expr.length()) ? expr.charAt(pos++) : -1;
        }

        boolean eat(int charToEat) {
            while (ch == ' ') nextChar();
            if (ch == charToEat) { nextChar(); return true; }
            return false;
        }

        Double parse() {
            try {
                double x = parseExpression();
                // Leftover input such as "2)3" makes the whole expression invalid.
                if (ch != -1) return null;
                return x;
            } catch (Exception e) {
                return null;
            }
        }

        // expression = term { ('+' | '-') term }
        double parseExpression() {
            double x = parseTerm();
            for (;;) {
                if (eat('+')) x += parseTerm();
                else if (eat('-')) x -= parseTerm();
                else return x;
            }
        }

        // term = factor { ('*' | '/' | '%') factor }
        double parseTerm() {
            double x = parseFactor();
            for (;;) {
                if (eat('*')) x *= parseFactor();
                else if (eat('/')) {
                    double divisor = parseFactor();
                    if (divisor == 0) throw new ArithmeticException("Divide by zero");
                    x /= divisor;
                }
                else if (eat('%')) {
                    // 100% / 10% / 100 + 10% = X persen dari kiri
                    if (ch == '*' || ch == '/' || ch == '+' || ch == '-' || ch == -1 || ch == ')') {
                        x = x / 100.0;
                    } else {
                        double mod = parseFactor();
                        if (mod == 0) throw new ArithmeticException("Modulo by zero");
                        x = x % mod;
                    }
                }
                else return x;
            }
        }

        // factor = '+' factor | '-' factor | '(' expression ')' | number
        double parseFactor() {
            if (eat('+')) return parseFactor();
            if (eat('-')) return -parseFactor();

            double x;
            int startPos = this.pos;
            if (eat('(')) {
                x = parseExpression();
                eat(')');
            } else if ((ch >= '0' && ch <= '9') || ch == '.' || ch == ',') {
                while ((ch >= '0' && ch <= '9') || ch == '.' || ch == ',') nextChar();
                // The number starts at startPos - 1, the index of its first ch. It ends before the
                // current ch, or at the string end when ch is -1.
                String numStr = expr.substring(startPos - 1, ch != -1 ? pos - 1 : pos);
                numStr = normalizeNumberString(numStr);
                // Throws on more than one decimal point after normalizing, which parse turns into
                // null.
                x = Double.parseDouble(numStr);
            } else {
                throw new RuntimeException("Unexpected char: " + (char) ch);
            }

            // A '%' directly after a factor, not followed by another operand, divides it by 100.
            // So "50%" is 0.5 and "200+10%" is 200.1.
            if (ch == '%' && (pos >= expr.length() || "*/+-)%".indexOf(expr.charAt(pos)) >= 0)) {
                nextChar();
                x = x / 100.0;
            }
            return x;
        }

        /**
         * Examples: "1.234,56" and "1,234.56" both become 1234.56. "1,5" becomes 1.5, and "1.000"
         * is read as 1.0.
         */
        String normalizeNumberString(String s) {
            // Jika ada koma dan titik: pemisah yang terakhir dianggap desimal
            // Jika hanya koma: asumsikan desimal Indonesia
            // Jika hanya titik: asumsikan desimal US (1.5)
            if (s.contains(",") && s.contains(".")) {
                // Ambil mana yang terakhir
                int lastComma = s.lastIndexOf(',');
                int lastDot = s.lastIndexOf('.');
                if (lastComma > lastDot) {
                    // Indonesian: 1.234,56
                    s = s.replace(".", "").replace(',', '.');
                } else {
                    // US: 1,234.56
                    s = s.replace(",", "");
                }
            } else if (s.contains(",")) {
                // Koma saja = desimal Indonesia
                s = s.replace(',', '.');
            }
            // Titik saja: perlakukan sebagai desimal US default
            return s;
        }
    }

    // ========== FORMAT ==========

    /** Format hasil dalam bentuk raw (99000000) */
    public static String formatRaw(double val) {
        // Whole values print without a decimal point.
        if (val == Math.floor(val) && !Double.isInfinite(val)) {
            return String.format(Locale.US, "%.0f", val);
        }
        // Rounds to 4 decimals, then strips trailing zeros and a bare point. 2.5 gives "2.5000",
        // then "2.5". 0.00001 gives "0.0000", then "0".
        String s = String.format(Locale.US, "%.4f", val);
        // Hapus trailing zero
        s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        return s;
    }

    /** Format hasil dalam Indonesian style: 99.000.000 */
    public static String formatIndonesian(double val) {
        // The separators are set explicitly, so output doesn't depend on the platform's locale
        // data.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale("id", "ID"));
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        DecimalFormat df;
        // Fractions show up to 4 decimals, so 1234.5 becomes "1.234,5".
        if (val == Math.floor(val) && !Double.isInfinite(val)) {
            df = new DecimalFormat("#,##0", symbols);
        } else {
            df = new DecimalFormat("#,##0.####", symbols);
        }
        return df.format(val);
    }
}
