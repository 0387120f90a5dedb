/*
 * Evaluates a calculator expression typed as text and returns a result holding the numeric value,
 * a plain string, a dot-grouped string, an "Rp" string and a display formula, or an error result.
 * evaluate runs a fixed pipeline: preprocessString rewrites display symbols into ASCII names,
 * tokenize splits the text into tokens, tokensToRPN reorders them into postfix form, and
 * evaluateRPNComplex computes the result on a stack of complex values. Every ComplexVal and every
 * formatter passes numbers through snapZero, so floating-point residue near zero, whole numbers or
 * halves is rounded away. Separate helpers for tax, discount and bill splitting work on plain
 * doubles.
 */
package com.example.materialkeyboard;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * All members are static and no fields are shared, so each evaluate call is independent of the
 * others.
 */
public class ExpressionEvaluator {

    /**
     * Mutable holder for one evaluation; for a complex result, rawResult, formattedResult and
     * rupiahResult all hold the same complex string, and value holds the real part.
     */
    public static class EvalResult {
        public double value;
        public double imagValue;
        public boolean isComplex;
        public String rawResult;
        public String formattedResult;
        public String rupiahResult;
        public String fullFormula;
        public boolean isError;
        public String errorMessage;

        /**
         * Shorthand for real results: imaginary part 0 and isComplex false.
         */
        public EvalResult(double value, String rawResult, String formattedResult, String rupiahResult, String fullFormula) {
            this(value, 0.0, false, rawResult, formattedResult, rupiahResult, fullFormula);
        }

        public EvalResult(double value, double imagValue, boolean isComplex, String rawResult, String formattedResult, String rupiahResult, String fullFormula) {
            this.value = value;
            this.imagValue = imagValue;
            this.isComplex = isComplex;
            this.rawResult = rawResult;
            this.formattedResult = formattedResult;
            this.rupiahResult = rupiahResult;
            this.fullFormula = fullFormula;
            this.isError = false;
            this.errorMessage = null;
        }

        /**
         * Error results still carry harmless defaults (value 0, strings "0" and "Rp0", formula
         * "Error"), so callers must test isError rather than the strings.
         */
        public static EvalResult error(String msg) {
            EvalResult res = new EvalResult(0, "0", "0", "Rp0", "Error");
            res.isError = true;
            res.errorMessage = msg;
            return res;
        }
    }

    // ------------------------------------------------------------------
    // PARSER ENTRY POINT
    // ------------------------------------------------------------------
    public static EvalResult evaluate(String rawExp, boolean isRadian) {
        // Uses 1.0 as the default for the variable, so a bare "x" evaluates as 1.
        return evaluate(rawExp, isRadian, 1.0);
    }

    public static EvalResult evaluate(String rawExp, boolean isRadian, double xValue) {
        // Null or whitespace-only input is rejected before tokenizing.
        if (rawExp == null || rawExp.trim().isEmpty()) {
            return EvalResult.error("Ekspresi kosong");
        }

        try {
            List<String> tokens = tokenize(rawExp);
            // Tokens are empty when every character is one the tokenizer skips, for example "$=".
            if (tokens.isEmpty()) {
                return EvalResult.error("Format tidak valid");
            }
            List<String> rpn = tokensToRPN(tokens);
            // Input made only of parentheses, such as "()", produces tokens but no postfix output,
            // because parentheses are dropped.
            if (rpn.isEmpty()) {
                return EvalResult.error("Format tidak valid");
            }
            ComplexVal val = evaluateRPNComplex(rpn, isRadian, xValue);

            // Infinite or NaN parts become an error; for example "171!" yields infinity from
            // factorial and ends here.
            if (Double.isInfinite(val.re) || Double.isNaN(val.re)
                    || Double.isInfinite(val.im) || Double.isNaN(val.im)) {
                return EvalResult.error("Hasil tak terdefinisi");
            }

            if (val.isReal()) {
                double av = val.re;
                String rawRes = formatRaw(av);
                // Menggunakan formatThousand sebagai tampilan utama (Bukan Rp)
                String formattedRes = formatThousand(av);
                String rp = formatRupiah(av);
                // The formula shows the cleaned input and the grouped result, for example "2*3"
                // gives "2 × 3 = 6".
                String mechanism = formatDisplayExpression(rawExp) + " = " + formattedRes;
                return new EvalResult(av, 0.0, false, rawRes, formattedRes, rp, mechanism);
            } else {
                String complexStr = formatComplex(val.re, val.im);
                String mechanism = formatDisplayExpression(rawExp) + " = " + complexStr;
                return new EvalResult(val.re, val.im, true, complexStr, complexStr, complexStr, mechanism);
            }
        } catch (ArithmeticException e) {
            return EvalResult.error(e.getMessage() != null ? e.getMessage() : "Error aritmetika");
        } catch (Exception e) {
            return EvalResult.error("Format rumus salah");
        }
    }

    /**
     * A magnitude of 1 drops the coefficient and a near-zero real part is left out: re 3, im -1
     * gives "3 - i", and re 0, im 2 gives "2i".
     */
    private static String formatComplex(double re, double im) {
        String absImStr = formatRaw(Math.abs(im));
        if ("1".equals(absImStr)) absImStr = "";
        String imStr = absImStr + "i";
        if (Math.abs(re) < 1e-11) {
            return im < 0 ? "-" + imStr : imStr;
        }
        String reStr = formatRaw(re);
        return reStr + (im < 0 ? " - " : " + ") + imStr;
    }

    // Kalkulasi PPN (1.11x), Diskon (persen), dan Patungan (Split Bill)
    public static double addPPN(double val) {
        // Adds 11% and rounds to two decimals, for example 100 gives 111.0.
        return Math.round(val * 1.11 * 100.0) / 100.0;
    }

    public static double applyDiscount(double val, double pct) {
        // pct is a percentage taken off and the result is rounded to two decimals: 200 with 15
        // gives 170.0; a pct above 100 gives a negative value.
        return Math.round(val * (1.0 - pct / 100.0) * 100.0) / 100.0;
    }

    public static double splitBill(double val, int person) {
        // A count of zero or less returns the total unchanged; otherwise the share is rounded to a
        // whole number, so 100000 split 3 ways gives 33333.
        if (person <= 0) return val;
        return Math.round(val / person);
    }

    // ------------------------------------------------------------------
    // FORMATTING HELPERS
    // ------------------------------------------------------------------
    public static String formatRaw(double value) {
        // Whole numbers below 9e15 print without decimals; anything else prints with ten decimals
        // and trailing zeros removed, so 0.1+0.2 gives "0.3000000000", then "0.3".
        value = snapZero(value);
        if (value == Math.floor(value) && !Double.isInfinite(value) && Math.abs(value) < 9e15) {
            return String.format(Locale.US, "%.0f", value);
        }
        String raw = String.format(Locale.US, "%.10f", value);
        // Strip trailing zeros first, then a dangling decimal point, so 2.5000000000 becomes
        // "2.5".
        raw = raw.replaceAll("0+$", "").replaceAll("\\.$", "");
        return raw;
    }

    public static String formatThousand(double value) {
        value = snapZero(value);
        // Dot groups thousands and comma separates decimals; non-integers keep at most six
        // fraction digits, so 1234567.5 gives "1.234.567,5".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale("id", "ID"));
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        DecimalFormat df;
        if (value == Math.floor(value) && !Double.isInfinite(value) && Math.abs(value) < 9e15) {
            df = new DecimalFormat("#,##0", symbols);
        } else {
            df = new DecimalFormat("#,##0.######", symbols);
        }
        return df.format(value);
    }

    public static String formatRupiah(double value) {
        return "Rp" + formatThousand(value);
    }

    private static String formatDisplayExpression(String raw) {
        // Only ASCII operators are replaced; × and ÷ typed directly are kept, and runs of
        // whitespace collapse to one space.
        return raw.replace("*", " × ").replace("/", " ÷ ")
                .replaceAll("\\s+", " ").trim();
    }

    /**
     * Snapping works in three tiers: below 1e-12 becomes 0, within 1e-11 of a whole number becomes
     * that number, and within 1e-11 of a half becomes that half; for example sin(30°) =
     * 0.49999999999999994 becomes 0.5 and -0.0 becomes 0.0.
     */
    private static double snapZero(double v) {
        if (Math.abs(v) < 1.0e-12) return 0.0;
        double r = Math.rint(v);
        if (Math.abs(v - r) < 1.0e-11) return r;
        double h = Math.rint(v * 2.0) / 2.0;
        if (Math.abs(v - h) < 1.0e-11) return h;
        return v;
    }

    // ------------------------------------------------------------------
    // INFIX -> RPN PARSER ENGINE
    // ------------------------------------------------------------------
    private static String preprocessString(String s) {
        // The cube-root forms must be replaced before the plain root, or "³√" would become
        // "³sqrt"; any "3" written directly before √ is consumed as cube root. Whitespace is
        // removed last, so the tokenizer never sees spaces.
        return s.replace("×", "*")
                .replace("÷", "/")
                .replace("sin⁻¹", "asin")
                .replace("cos⁻¹", "acos")
                .replace("tan⁻¹", "atan")
                .replace("sin^-1", "asin")
                .replace("cos^-1", "acos")
                .replace("tan^-1", "atan")
                .replace("log₂", "logtwo")
                .replace("log2", "logtwo")
                .replace("³√", "cbrt")
                .replace("3√", "cbrt")
                .replace("√", "sqrt")
                .replace("π", "pi")
                .replace("²", "^2")
                .replaceAll("\\s+", "");
    }

    /**
     * Includes the postfix "!" and "pct" and the prefix "u-"; evaluateRPNComplex handles these
     * one-operand forms before its two-operand branch.
     */
    private static boolean isOp(String t) {
        return "+".equals(t) || "-".equals(t) || "*".equals(t) || "/".equals(t) ||
                "mod".equals(t) || "^".equals(t) || "!".equals(t) || "u-".equals(t) ||
                "pct".equals(t);
    }

    /**
     * "p" and "c" are evaluated exactly like "npr" and "ncr"; a word that is neither listed here
     * nor a constant reaches parseDouble and fails.
     */
    private static boolean isFn(String t) {
        return "sin".equals(t) || "cos".equals(t) || "tan".equals(t) ||
                "asin".equals(t) || "acos".equals(t) || "atan".equals(t) ||
                "sinh".equals(t) || "cosh".equals(t) || "tanh".equals(t) ||
                "asinh".equals(t) || "acosh".equals(t) || "atanh".equals(t) ||
                "log".equals(t) || "logb".equals(t) || "logtwo".equals(t) ||
                "ln".equals(t) || "sqrt".equals(t) || "cbrt".equals(t) ||
                "abs".equals(t) || "exp".equals(t) || "floor".equals(t) ||
                "ceil".equals(t) || "round".equals(t) || "deg".equals(t) ||
                "rad".equals(t) || "fact".equals(t) ||
                "npr".equals(t) || "ncr".equals(t) || "p".equals(t) || "c".equals(t) ||
                "pow".equals(t) || "gcd".equals(t) || "lcm".equals(t) ||
                "max".equals(t) || "min".equals(t);
    }

    /**
     * "log" is not listed because tokensToRPN renames it to "logb" when its call contained a
     * comma.
     */
    private static boolean isTwoArgFn(String t) {
        return "logb".equals(t) || "npr".equals(t) || "ncr".equals(t) || "p".equals(t) ||
                "c".equals(t) || "pow".equals(t) || "gcd".equals(t) || "lcm".equals(t) ||
                "max".equals(t) || "min".equals(t);
    }

    /**
     * A number token is recognised by its first character being a digit.
     */
    private static boolean isValueEndingToken(String t) {
        if (t == null) return false;
        return ")".equals(t) || "!".equals(t) || "pct".equals(t) || "pi".equals(t) || "e".equals(t) || "i".equals(t) || "x".equals(t) || Character.isDigit(t.charAt(0));
    }

    private static List<String> tokenize(String s) {
        String clean = preprocessString(s);
        List<String> out = new ArrayList<>();
        int i = 0, n = clean.length();
        while (i < n) {
            char c = clean.charAt(i);
            // The previous token is read before the current character is consumed, so both
            // implicit-multiplication checks compare against it.
            String lastToken = out.isEmpty() ? null : out.get(out.size() - 1);

            // Perkalian implisit, kecuali "x" yang langsung diikuti huruf
            if (isValueEndingToken(lastToken) && (c == '(' || Character.isLetter(c))
                    && (!"x".equals(lastToken) || !Character.isLetter(c))
                    && !clean.startsWith("mod", i)) {
                out.add("*");
            }

            // Digits and dots are gathered freely; an invalid number like "1.2.3" is only rejected
            // later by parseDouble.
            if (Character.isDigit(c) || c == '.') {
                StringBuilder num = new StringBuilder();
                while (i < n && (Character.isDigit(clean.charAt(i)) || clean.charAt(i) == '.')) num.append(clean.charAt(i++));
                out.add(num.toString());
            } else if (Character.isLetter(c)) {
                StringBuilder word = new StringBuilder();
                while (i < n && Character.isLetter(clean.charAt(i))) word.append(clean.charAt(i++));
                // Lower-casing lets "PI" or "Sin" match.
                String w = word.toString().toLowerCase(Locale.US);

                // "x" di antara dua nilai dibaca sebagai tanda kali
                if ("x".equals(w) && lastToken != null && isValueEndingToken(lastToken)
                        && i < n && (Character.isDigit(clean.charAt(i)) || clean.charAt(i) == '(')) {
                    if (!"*".equals(out.get(out.size() - 1))) out.add("*");
                } else {
                    out.add(w);
                }
            } else if (c == '-' || c == '+') {
                // A sign is unary at the start, after "(", ",", an operator, "u-" or "mod"; unary
                // plus is dropped and unary minus becomes "u-".
                boolean isU = lastToken == null || "(".equals(lastToken) || ",".equals(lastToken) || "+".equals(lastToken) ||
                        "-".equals(lastToken) || "*".equals(lastToken) || "/".equals(lastToken) ||
                        "^".equals(lastToken) || "u-".equals(lastToken) || "mod".equals(lastToken);
                if (isU) {
                    if (c == '-') out.add("u-");
                } else {
                    out.add(String.valueOf(c));
                }
                i++;
            } else if (c == '%') {
                // "%" followed by a digit is modulo, otherwise a postfix percent: "10%3" gives 1,
                // and "200*10%" gives 200 * 0.1 = 20.
                if (i + 1 < n && Character.isDigit(clean.charAt(i + 1))) {
                    out.add("mod");
                    i++;
                } else {
                    out.add("pct");
                    i++;
                }
            } else if (c == '*' || c == '/' || c == '^' || c == '!' || c == '(' || c == ')' || c == ',') {
                // When the implicit check above already added "*", the last token is that "*", so
                // no second one is added here.
                if (c == '(' && isValueEndingToken(out.isEmpty() ? null : out.get(out.size() - 1))) {
                    out.add("*");
                }
                out.add(String.valueOf(c));
                i++;
            } else {
                // Any other character, such as "=" or "$", is silently skipped.
                i++;
            }
        }
        return out;
    }

    /**
     * Postfix operators bind tightest, then "^", then unary minus, so "-2^2" is -(2^2) = -4;
     * function names are compared at the unary-minus level during reordering.
     */
    private static int prec(String t) {
        if ("!".equals(t) || "pct".equals(t)) return 6;
        if ("^".equals(t)) return 5;
        if ("u-".equals(t)) return 4;
        if ("*".equals(t) || "/".equals(t) || "mod".equals(t)) return 3;
        if ("+".equals(t) || "-".equals(t)) return 2;
        return 0;
    }

    /**
     * Shunting-yard reordering; argCountStack keeps one entry per open "(": 1 for a function call,
     * 0 otherwise, increased by each comma.
     */
    private static List<String> tokensToRPN(List<String> tokens) {
        List<String> out = new ArrayList<>();
        Stack<String> op = new Stack<>();
        Stack<Integer> argCountStack = new Stack<>();

        for (int i = 0; i < tokens.size(); i++) {
            String t = tokens.get(i);
            if ("(".equals(t)) {
                // A parenthesis counts as a call only when a function name is on top of the
                // operator stack at the moment it arrives.
                boolean isCall = !op.isEmpty() && isFn(op.peek());
                argCountStack.push(isCall ? 1 : 0);
                op.push(t);
            } else if (",".equals(t)) {
                while (!op.isEmpty() && !"(".equals(op.peek())) out.add(op.pop());
                if (!argCountStack.isEmpty()) {
                    argCountStack.push(argCountStack.pop() + 1);
                }
            } else if (")".equals(t)) {
                while (!op.isEmpty() && !"(".equals(op.peek())) out.add(op.pop());
                // An unmatched ")" finds no "(" and is ignored.
                if (!op.isEmpty() && "(".equals(op.peek())) op.pop();
                int argc = argCountStack.isEmpty() ? 0 : argCountStack.pop();
                if (!op.isEmpty() && isFn(op.peek())) {
                    String fname = op.pop();
                    // "log(2,8)" becomes "2 8 logb", which evaluates to 3.
                    if ("log".equals(fname) && argc >= 2) fname = "logb";
                    out.add(fname);
                }
            } else if (isFn(t)) {
                op.push(t);
            } else if (isOp(t)) {
                boolean right = "^".equals(t) || "u-".equals(t);
                // "u-" pops nothing on arrival because it is a prefix. Other operators pop entries
                // of equal or higher precedence, but "^" pops only strictly higher ones, making it
                // right-associative. Functions count as precedence 4: "sin30+1" gives "30 sin 1
                // +", while "sin30^2" gives "30 2 ^ sin".
                while (!"u-".equals(t) && !op.isEmpty() && (isOp(op.peek()) || isFn(op.peek()))) {
                    int cp = prec(t), tp = isFn(op.peek()) ? prec("u-") : prec(op.peek());
                    if (right ? cp < tp : cp <= tp) {
                        out.add(op.pop());
                    } else break;
                }
                op.push(t);
            } else {
                out.add(t);
            }
        }
        // Leftover operators and functions are appended, and unclosed "(" entries are dropped, so
        // "(1+2" evaluates to 3.
        while (!op.isEmpty()) {
            String p = op.pop();
            if (!"(".equals(p) && !")".equals(p)) out.add(p);
        }
        return out;
    }

    /**
     * A one-operand operator on an empty stack uses 0, while two-operand operators and functions
     * throw when operands are missing.
     */
    private static ComplexVal evaluateRPNComplex(List<String> rpn, boolean isRadian, double xVal) {
        Stack<ComplexVal> stack = new Stack<>();
        for (String t : rpn) {
            if ("u-".equals(t)) {
                ComplexVal a = stack.isEmpty() ? new ComplexVal(0.0, 0.0) : stack.pop();
                stack.push(new ComplexVal(-a.re, -a.im));
            } else if ("pct".equals(t)) {
                ComplexVal a = stack.isEmpty() ? new ComplexVal(0.0, 0.0) : stack.pop();
                stack.push(new ComplexVal(a.re / 100.0, a.im / 100.0));
            } else if ("!".equals(t)) {
                ComplexVal a = stack.isEmpty() ? new ComplexVal(0.0, 0.0) : stack.pop();
                // Factorial uses only the real part; an imaginary part is dropped.
                stack.push(new ComplexVal(factorial(a.re), 0.0));
            } else if (isOp(t)) {
                if (stack.size() < 2) throw new IllegalArgumentException("Operand kurang");
                ComplexVal b = stack.pop(), a = stack.pop();
                if ("+".equals(t)) {
                    stack.push(new ComplexVal(a.re + b.re, a.im + b.im));
                } else if ("-".equals(t)) {
                    stack.push(new ComplexVal(a.re - b.re, a.im - b.im));
                } else if ("*".equals(t)) {
                    // (a+bi)(c+di) = (ac-bd) + (ad+bc)i; for i*i this gives -1.
                    stack.push(new ComplexVal(a.re * b.re - a.im * b.im, a.re * b.im + a.im * b.re));
                } else if ("/".equals(t)) {
                    // Division multiplies by the conjugate; it fails only when both snapped parts
                    // of the divisor are exactly zero, as in "1/0".
                    double denom = b.re * b.re + b.im * b.im;
                    if (denom == 0.0) throw new ArithmeticException("Bagi nol tidak diperbolehkan");
                    double nxRe = a.re * b.re + a.im * b.im;
                    double nxIm = a.im * b.re - a.re * b.im;
                    stack.push(new ComplexVal(nxRe / denom, nxIm / denom));
                } else if ("mod".equals(t)) {
                    // Modulo uses real parts only, and Java's % keeps the dividend's sign: "-7%3"
                    // reorders to "7 u- 3 mod" and gives -1.
                    if (b.re == 0.0) throw new ArithmeticException("Bagi nol");
                    stack.push(new ComplexVal(a.re % b.re, 0.0));
                } else if ("^".equals(t)) {
                    // Real powers use Math.pow, so a negative base with a fractional exponent
                    // gives NaN, which evaluate reports as undefined.
                    if (a.isReal() && b.isReal()) {
                        stack.push(new ComplexVal(Math.pow(a.re, b.re), 0.0));
                    } else {
                        // Uses polar form a = r·e^(iθ), so a^b = e^(b·ln a). For i^2: r = 1, θ =
                        // π/2, expA = 1, expB = π, giving (-1, about 1.2e-16), which snaps to -1.
                        double r = Math.hypot(a.re, a.im);
                        if (r == 0.0) {
                            stack.push(new ComplexVal(0.0, 0.0));
                        } else {
                            double theta = Math.atan2(a.im, a.re);
                            double lnR = Math.log(r);
                            double expA = Math.exp(b.re * lnR - b.im * theta);
                            double expB = b.re * theta + b.im * lnR;
                            stack.push(new ComplexVal(expA * Math.cos(expB), expA * Math.sin(expB)));
                        }
                    }
                }
            } else if (isFn(t)) {
                if (isTwoArgFn(t)) {
                    if (stack.size() < 2) throw new IllegalArgumentException("Butuh 2 argumen untuk " + t);
                    // Two-argument functions read real parts only; the second argument is popped
                    // first, so v1 is the first argument as written.
                    double v2 = stack.pop().re, v1 = stack.pop().re;
                    double result = 1.0;
                    if ("npr".equals(t) || "p".equals(t)) {
                        int n = (int) Math.round(v1), r = (int) Math.round(v2);
                        // Arguments are rounded, and n must not exceed 170; P(5,2) multiplies 5·4
                        // = 20.
                        if (n < 0 || r < 0 || r > n || n > 170) throw new ArithmeticException("Domain nPr: 0<=r<=n");
                        for (int k = 0; k < r; k++) result *= (n - k);
                    } else if ("ncr".equals(t) || "c".equals(t)) {
                        int n = (int) Math.round(v1), r = (int) Math.round(v2);
                        if (n < 0 || r < 0 || r > n || n > 170) throw new ArithmeticException("Domain nCr: 0<=r<=n");
                        // Using the smaller of r and n-r shortens the loop, and dividing at each
                        // step keeps intermediates whole: C(5,2) runs 1·4/1 = 4, then 4·5/2 = 10.
                        if (r > n - r) r = n - r;
                        for (int k = 1; k <= r; k++) result = result * (n - r + k) / k;
                    } else if ("logb".equals(t)) {
                        if (v1 <= 0.0 || v1 == 1.0 || v2 <= 0.0) throw new ArithmeticException("Domain log(basis,x)");
                        // The base is the first argument: log(2,8) = ln 8 / ln 2 = 3.
                        result = Math.log(v2) / Math.log(v1);
                    } else if ("pow".equals(t)) {
                        result = Math.pow(v1, v2);
                    } else if ("gcd".equals(t)) {
                        // Euclid's algorithm on rounded absolute values: gcd(12,18) passes through
                        // (18,12), (12,6), (6,0) and gives 6; gcd(0,0) gives 0.
                        long x = Math.abs(Math.round(v1)), y = Math.abs(Math.round(v2));
                        while (y != 0) {
                            long temp = x % y;
                            x = y;
                            y = temp;
                        }
                        result = x;
                    } else if ("lcm".equals(t)) {
                        long x = Math.abs(Math.round(v1)), y = Math.abs(Math.round(v2));
                        long orig_x = x, orig_y = y;
                        while (y != 0) {
                            long temp = x % y;
                            x = y;
                            y = temp;
                        }
                        // The lcm divides by the gcd before multiplying: lcm(4,6) = 4/2·6 = 12,
                        // and two zeros give 0.
                        result = x == 0 ? 0.0 : (double) orig_x / x * orig_y;
                    } else if ("max".equals(t)) {
                        result = Math.max(v1, v2);
                    } else if ("min".equals(t)) {
                        result = Math.min(v1, v2);
                    }
                    stack.push(new ComplexVal(result, 0.0));
                } else {
                    if (stack.isEmpty()) throw new IllegalArgumentException("Argumen kosong");
                    // One-argument functions also use the real part only, so a complex argument
                    // loses its imaginary part.
                    double v = stack.pop().re;
                    if ("sin".equals(t)) {
                        v = isRadian ? Math.sin(v) : Math.sin(Math.toRadians(v));
                    } else if ("cos".equals(t)) {
                        v = isRadian ? Math.cos(v) : Math.cos(Math.toRadians(v));
                    } else if ("tan".equals(t)) {
                        // The angle is converted to degrees and folded into [0,180) so every odd
                        // multiple of 90° is caught; for example -90 gives -90 + 180 = 90 and
                        // throws.
                        double angle = isRadian ? Math.toDegrees(v) : v;
                        double relative = ((angle % 180.0) + 180.0) % 180.0;
                        if (Math.abs(relative - 90.0) < 1.0e-9) throw new ArithmeticException("tan(90°) tak terhingga");
                        v = isRadian ? Math.tan(v) : Math.tan(Math.toRadians(v));
                    } else if ("asin".equals(t)) {
                        if (v < -1.0 || v > 1.0) throw new ArithmeticException("Domain asin [-1..1]");
                        // In degree mode the inverse functions return degrees.
                        v = isRadian ? Math.asin(v) : Math.toDegrees(Math.asin(v));
                    } else if ("acos".equals(t)) {
                        if (v < -1.0 || v > 1.0) throw new ArithmeticException("Domain acos [-1..1]");
                        v = isRadian ? Math.acos(v) : Math.toDegrees(Math.acos(v));
                    } else if ("atan".equals(t)) {
                        v = Math.atan(v);
                        if (!isRadian) v = Math.toDegrees(v);
                    } else if ("sinh".equals(t)) {
                        v = Math.sinh(v);
                    } else if ("cosh".equals(t)) {
                        v = Math.cosh(v);
                    } else if ("tanh".equals(t)) {
                        v = Math.tanh(v);
                    } else if ("asinh".equals(t)) {
                        // Inverse hyperbolic functions use their logarithm forms, with domain
                        // checks for acosh and atanh.
                        v = Math.log(v + Math.sqrt(v * v + 1.0));
                    } else if ("acosh".equals(t)) {
                        if (v < 1.0) throw new ArithmeticException("Domain acosh >= 1");
                        v = Math.log(v + Math.sqrt(v * v - 1.0));
                    } else if ("atanh".equals(t)) {
                        if (Math.abs(v) >= 1.0) throw new ArithmeticException("Domain atanh (-1..1)");
                        v = 0.5 * Math.log((1.0 + v) / (1.0 - v));
                    } else if ("log".equals(t)) {
                        if (v <= 0.0) throw new ArithmeticException("Domain log > 0");
                        // A single-argument log is base 10.
                        v = Math.log10(v);
                    } else if ("logtwo".equals(t)) {
                        if (v <= 0.0) throw new ArithmeticException("Domain log2 > 0");
                        v = Math.log(v) / Math.log(2.0);
                    } else if ("ln".equals(t)) {
                        if (v <= 0.0) throw new ArithmeticException("Domain ln > 0");
                        v = Math.log(v);
                    } else if ("sqrt".equals(t)) {
                        // A negative input gives a pure imaginary root, so sqrt(-4) gives 2i;
                        // continue skips the real push at the end.
                        if (v < 0.0) {
                            stack.push(new ComplexVal(0.0, Math.sqrt(-v)));
                            continue;
                        }
                        v = Math.sqrt(v);
                    } else if ("cbrt".equals(t)) {
                        // cbrt accepts negatives: cbrt(-8) = -2.
                        v = Math.cbrt(v);
                    } else if ("abs".equals(t)) {
                        v = Math.abs(v);
                    } else if ("exp".equals(t)) {
                        v = Math.exp(v);
                    } else if ("floor".equals(t)) {
                        v = Math.floor(v);
                    } else if ("ceil".equals(t)) {
                        v = Math.ceil(v);
                    } else if ("round".equals(t)) {
                        // rint rounds halves to even, so round(2.5) gives 2 and round(3.5) gives
                        // 4.
                        v = Math.rint(v);
                    } else if ("deg".equals(t)) {
                        v = Math.toDegrees(v);
                    } else if ("rad".equals(t)) {
                        v = Math.toRadians(v);
                    } else if ("fact".equals(t)) {
                        v = factorial(v);
                    }
                    stack.push(new ComplexVal(v, 0.0));
                }
            } else {
                // Operands are the constants pi, e, i, the variable x, or a number.
                if ("pi".equals(t)) {
                    stack.push(new ComplexVal(Math.PI, 0.0));
                } else if ("e".equals(t)) {
                    stack.push(new ComplexVal(Math.E, 0.0));
                } else if ("i".equals(t)) {
                    stack.push(new ComplexVal(0.0, 1.0));
                } else if ("x".equals(t)) {
                    stack.push(new ComplexVal(xVal, 0.0));
                } else {
                    // parseDouble throws for unknown words and malformed numbers; evaluate turns
                    // that into the generic format error.
                    stack.push(new ComplexVal(Double.parseDouble(t), 0.0));
                }
            }
        }
        // Only the top value is returned; an empty stack gives 0.
        return stack.isEmpty() ? new ComplexVal(0.0, 0.0) : stack.pop();
    }

    /**
     * Accepts whole non-negative values only; above 170 it returns infinity, because 171! exceeds
     * the double range.
     */
    private static double factorial(double d) {
        if (d < 0.0 || d != Math.floor(d))
            throw new ArithmeticException("Faktorial butuh bilangan cacah");
        if (d > 170.0) return Double.POSITIVE_INFINITY;
        long n = Math.round(d);
        double r = 1.0;
        for (long i = 2; i <= n; i++) r *= i;
        return r;
    }

    /**
     * Immutable pair whose constructor snaps both parts, so every intermediate value on the stack
     * is already cleaned.
     */
    private static class ComplexVal {
        final double re, im;
        ComplexVal(double r, double i) {
            re = snapZero(r);
            im = snapZero(i);
        }
        boolean isReal() {
            // Treats an imaginary part below 1e-11 as real, which is looser than the 1e-12 snap in
            // the constructor.
            return Math.abs(im) < 1.0e-11;
        }
    }
}
