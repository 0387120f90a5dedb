package com.example.materialkeyboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.inputmethod.InputConnection;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Модуль замены динамических плейсхолдеров в тексте сниппета при инсертинге.
 * 
 * Подставляемые переменные:
 * • {date} — текущая дата (формат "dd MMM yyyy")
 * • {time} — текущее время (например: 14:30)
 * • {clip} — содержимое системного буфера обмена ClipboardManager
 * • {cursor} — точка позиционирования каретки после вставки
 */
public class DynamicPlaceholderParser {

    public static class ParseResult {
        public String text;
        /** Позиция каретки считается от конца вставленного текста. */
        public int cursorOffsetFromEnd;

        public ParseResult(String text, int cursorOffsetFromEnd) {
            this.text = text;
            this.cursorOffsetFromEnd = cursorOffsetFromEnd;
        }
    }

    /**
     * Обрабатывает текст сниппета/шаблона, подставляя динамические данные.
     * @param context Контекст приложения для доступа к системным сервисам
     * @param text Сырая строка текста
     * @return Объект ParseResult с готовым к вставке текстом и смещением курсора
     */
    public static ParseResult parse(Context context, String text) {
        // An offset of -1 means the caret is not moved.
        if (text == null) return new ParseResult("", -1);

        String result = text;

        // 1. {date}
        if (result.contains("{date}")) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                result = result.replace("{date}", dateFormat.format(new Date()));
            } catch (Exception ignored) {}
        }

        // 2. {time}
        if (result.contains("{time}")) {
            try {
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                result = result.replace("{time}", timeFormat.format(new Date()));
            } catch (Exception ignored) {}
        }

        // 3. {clip}
        if (result.contains("{clip}")) {
            // {clip} is always replaced, with an empty string when the clipboard is unavailable,
            // so the marker never reaches the field. It runs after {date} and {time}, so those
            // markers in clipboard text stay literal, but a {cursor} in it is still taken as the
            // caret mark.
            String clipText = "";
            if (context != null) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null && clipboard.hasPrimaryClip()) {
                        ClipData clip = clipboard.getPrimaryClip();
                        if (clip != null && clip.getItemCount() > 0) {
                            CharSequence item = clip.getItemAt(0).coerceToText(context);
                            if (item != null) {
                                clipText = item.toString();
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }
            result = result.replace("{clip}", clipText);
        }

        // 4. {cursor}
        int cursorOffsetFromEnd = -1;
        int cursorIdx = result.indexOf("{cursor}");
        if (cursorIdx != -1) {
            result = result.replace("{cursor}", "");
            // Only the first {cursor} sets the caret, but every occurrence is removed, and the
            // offset is counted from the end of the final text. For example, "ab{cursor}cd" gives
            // index 2 and text "abcd", so the offset is 4 − 2 = 2.
            cursorOffsetFromEnd = result.length() - cursorIdx;
        }

        return new ParseResult(result, cursorOffsetFromEnd);
    }

    /** Проверяет наличие любых плейсхолдеров в тексте. */
    public static boolean hasPlaceholders(String text) {
        if (text == null) return false;
        return text.contains("{date}") || 
               text.contains("{time}") || 
               text.contains("{clip}") || 
               text.contains("{cursor}");
    }

    /**
     * Обрабатывает текст сниппета с плейсхолдерами и вставляет его через InputConnection.
     * Возвращает true, если текст содержал плейсхолдеры и был обработан/вставлен.
     * Возвращает false, если плейсхолдеров нет (чтобы вызывающий код вставил его обычным способом).
     */
    public static boolean handleCommit(Context context, InputConnection ic, String text) {
        // Returning false tells the caller to insert the text its usual way.
        if (!hasPlaceholders(text)) {
            return false;
        }
        return commitWithVariables(context, ic, text);
    }

    /** Вставляет текст, обрабатывая все переменные и управляя позицией курсора. */
    public static boolean commitWithVariables(Context context,
            InputConnection ic, String rawText) {
        if (ic == null || rawText == null) return false;
        try {
            ParseResult parsed = parse(context, rawText);
            // The commit and the caret move are one batch, so the field sees a single edit.
            ic.beginBatchEdit();
            ic.commitText(parsed.text, 1);
            if (parsed.cursorOffsetFromEnd >= 0) {
                try {
                    // commitText leaves the caret after the inserted text, so the caret index is
                    // the length of the text before the cursor minus the offset. If the field
                    // returns null, the code assumes the insert began at position 0.
                    CharSequence before = ic.getTextBeforeCursor(100000, 0);
                    int beforeLen = before != null ? before.length() : parsed.text.length();
                    // Clamped at 0 so a short or truncated read-back never yields a negative
                    // selection.
                    int idx = Math.max(0, beforeLen - parsed.cursorOffsetFromEnd);
                    ic.setSelection(idx, idx);
                } catch (Exception ignored) {}
            }
            ic.endBatchEdit();
            return true;
        } catch (Exception e) {
            // The batch is closed on failure too, so an opened batch is never left pending.
            try { ic.endBatchEdit(); } catch (Exception ignored) {}
            return false;
        }
    }
}
