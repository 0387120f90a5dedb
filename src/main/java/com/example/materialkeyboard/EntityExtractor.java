package com.example.materialkeyboard;

import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EntityExtractor {

    /**
     * One extracted item. The display text is the chip label and the key in CHIP_TO_VALUE, and
     * value is the text committed when the chip is tapped.
     */
    public static class Entity {
        public final String type; // "phone", "number", "url", "email"
        public final String display;
        public final String value;

        public Entity(String type, String display, String value) {
            this.type = type;
            this.display = display;
            this.value = value;
        }

        @Override
        public String toString() {
            return display;
        }
    }

    // Pattern for phone numbers (Indonesian prefixes +62, 62 or 08)
    private static final Pattern PHONE_PATTERN = Pattern.compile(
            "(?<![0-9])(?:\\+62|62|08)(?:[\\- ]?[0-9]){8,13}?(?![0-9])"
    );

    // Pattern for code/transaction long numbers (8 to 20 digits)
    private static final Pattern NUMBER_PATTERN = Pattern.compile(
            "\\b\\d{8,20}\\b"
    );

    // Pattern for URL
    private static final Pattern URL_PATTERN = Pattern.compile(
            "https?://[^\\s]+"
    );

    // Pattern for Email
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}"
    );

    // Maps chip labels to the raw values they commit
    private static final Map<String, String> CHIP_TO_VALUE = new ConcurrentHashMap<>();

    /**
     * Extracts entities from text longer than 25 characters, returning a list of entity matches.
     */
    public static List<Entity> extract(String text) {
        List<Entity> entities = new ArrayList<>();
        // Text of 25 characters or fewer yields no entities, so no chips appear for short input.
        if (text == null || text.length() <= 25) return entities;

        // This set is shared by all four stages, so a string taken by an earlier stage is not
        // added again by a later one. The stages run as URL, email, phone, then number.
        Set<String> handledValues = new HashSet<>();
        Set<String> handledPhones = new HashSet<>();

        // 1. Extract URLs
        try {
            Matcher urlMatcher = URL_PATTERN.matcher(text);
            while (urlMatcher.find()) {
                String url = urlMatcher.group();
                // trim trailing punctuation
                while (url.endsWith(".") || url.endsWith(",") || url.endsWith(")") || url.endsWith(";")) {
                    url = url.substring(0, url.length() - 1);
                }
                if (!handledValues.contains(url)) {
                    handledValues.add(url);
                    // Every URL gets the same display "🔗 Link", so that chip key holds whichever
                    // URL was registered last.
                    Entity e = new Entity("url", "🔗 Link", url);
                    entities.add(e);
                    registerEntity(e);
                }
            }
        } catch (Exception ignored) {}

        // 2. Extract Emails
        try {
            Matcher emailMatcher = EMAIL_PATTERN.matcher(text);
            while (emailMatcher.find()) {
                String email = emailMatcher.group();
                if (!handledValues.contains(email)) {
                    handledValues.add(email);
                    Entity e = new Entity("email", "✉️ " + email, email);
                    entities.add(e);
                    registerEntity(e);
                }
            }
        } catch (Exception ignored) {}

        // 3. Extract Phones
        try {
            Matcher phoneMatcher = PHONE_PATTERN.matcher(text);
            while (phoneMatcher.find()) {
                String raw = phoneMatcher.group().trim();
                // The pattern takes the fewest digits, 10 to 15, each after at most one dash or
                // space, that no further digit follows. For example, "0812-3456-7890" gives
                // "081234567890", which has 12 digits.
                String digits = raw.replaceAll("[^0-9]", "");
                if (digits.length() >= 10 && digits.length() <= 15) {
                    if (!handledPhones.contains(digits)) {
                        handledPhones.add(digits);
                        // Adding the digits here stops stage 4 from listing the same run of digits
                        // again as a plain number.
                        handledValues.add(digits);
                        String display = raw.replaceAll("\\s+", " ");
                        Entity e = new Entity("phone", "📞 " + display, digits);
                        entities.add(e);
                        registerEntity(e);
                    }
                }
            }
        } catch (Exception ignored) {}

        // 4. Extract Other Long Numbers (Bank Account, Transaction Code, ID, Tracking)
        try {
            Matcher numMatcher = NUMBER_PATTERN.matcher(text);
            while (numMatcher.find()) {
                String numStr = numMatcher.group();
                // Skip if it looks exactly like a phone number already captured
                if (handledPhones.contains(numStr)) {
                    continue;
                }
                if (!handledValues.contains(numStr)) {
                    handledValues.add(numStr);
                    Entity e = new Entity("number", "💳 " + numStr, numStr);
                    entities.add(e);
                    registerEntity(e);
                }
            }
        } catch (Exception ignored) {}

        return entities;
    }

    private static void registerEntity(Entity e) {
        if (e != null && e.value != null) {
            // The map is static, so chips made by earlier calls still resolve after later text is
            // extracted.
            CHIP_TO_VALUE.put(e.display, e.value);
            // Also track the bracketed form shown in the chips row
            CHIP_TO_VALUE.put("[" + e.display + "]", e.value);
        }
    }

    /**
     * Formulates the chips container text (e.g. "[Chip1]  [Chip2]")
     */
    public static String formatChipsRow(String text) {
        List<Entity> entities = extract(text);
        if (entities.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entities.size(); i++) {
            if (i > 0) sb.append("  ");
            // The bracketed label matches the second key that registerEntity stores.
            sb.append("[").append(entities.get(i).display).append("]");
        }
        return sb.toString();
    }

    /**
     * Commits the raw value of the given chip label to inputConnection.
     */
    public static boolean handleChipClick(InputConnection ic, String chipLabel) {
        if (ic == null || chipLabel == null) return false;

        String cleanLabel = chipLabel.trim();
        String val = CHIP_TO_VALUE.get(cleanLabel);
        if (val == null && cleanLabel.startsWith("[") && cleanLabel.endsWith("]")) {
            // This handles a bracketed label whose inner text has extra spaces.
            val = CHIP_TO_VALUE.get(cleanLabel.substring(1, cleanLabel.length() - 1).trim());
        }

        if (val != null && !val.isEmpty()) {
            // A cursor position of 1 places the cursor after the committed text.
            ic.commitText(val, 1);
            return true;
        }

        // Fallback: parse the value from the label itself, e.g. "📞 0812-xxxx"
        if (cleanLabel.startsWith("[") && cleanLabel.endsWith("]")) {
            cleanLabel = cleanLabel.substring(1, cleanLabel.length() - 1).trim();
        }

        // Attempt to split icon from the value
        int spaceIdx = cleanLabel.indexOf(' ');
        if (spaceIdx != -1) {
            String possibleValue = cleanLabel.substring(spaceIdx + 1).trim();
            if (cleanLabel.contains("📞")) {
                // Extract digit-based parts
                String digits = possibleValue.replaceAll("[^0-9+]", "");
                if (!digits.isEmpty()) {
                    ic.commitText(digits, 1);
                    return true;
                }
            } else if (cleanLabel.contains("💳")) {
                String digits = possibleValue.replaceAll("[^0-9]", "");
                if (!digits.isEmpty()) {
                    ic.commitText(digits, 1);
                    return true;
                }
            } else if (cleanLabel.contains("✉️")) {
                if (possibleValue.contains("@")) {
                    ic.commitText(possibleValue, 1);
                    return true;
                }
            } else if (cleanLabel.contains("🔗")) {
                // URL chips show "Link" rather than the address, so this branch only commits when
                // the label itself holds the URL.
                if (possibleValue.startsWith("http://") || possibleValue.startsWith("https://")) {
                    ic.commitText(possibleValue, 1);
                    return true;
                }
            }
        }

        return false;
    }
}
