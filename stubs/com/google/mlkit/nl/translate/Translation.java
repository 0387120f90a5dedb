/*
 * Stand-in for com.google.mlkit.nl.translate.Translation (ML Kit and its on-device models are not
 * available in this build). getClient gives a Translator whose "model download" only marks the two
 * languages as present in RemoteModelManager, and whose translation is computed from the input:
 * word by word from a small built-in word table for en, id, pt, es, fr and de (unknown words and
 * punctuation stay as they are, capitalisation follows the source word); any other pair gives the
 * text marked with the target code, "[xx] text". translate fails while either language's model is
 * missing or after close(). Results arrive as Tasks on the main Looper.
 */
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Translation {
    private Translation() {}

    // Row i of every language is the same word.
    private static final Map<String, String[]> WORDS = new HashMap<>();
    static {
        WORDS.put("en", new String[] {"hello", "thanks", "yes", "no", "good", "morning", "night", "friend", "water",
                "food", "house", "cat", "dog", "book", "love", "i", "you", "and", "tomorrow"});
        WORDS.put("id", new String[] {"halo", "makasih", "ya", "tidak", "baik", "pagi", "malam", "teman", "air",
                "makanan", "rumah", "kucing", "anjing", "buku", "cinta", "aku", "kamu", "dan", "besok"});
        WORDS.put("pt", new String[] {"olá", "obrigado", "sim", "não", "bom", "manhã", "noite", "amigo", "água",
                "comida", "casa", "gato", "cachorro", "livro", "amor", "eu", "você", "e", "amanhã"});
        WORDS.put("es", new String[] {"hola", "gracias", "sí", "no", "bueno", "mañana", "noche", "amigo", "agua",
                "comida", "casa", "gato", "perro", "libro", "amor", "yo", "tú", "y", "mañana"});
        WORDS.put("fr", new String[] {"bonjour", "merci", "oui", "non", "bon", "matin", "nuit", "ami", "eau",
                "nourriture", "maison", "chat", "chien", "livre", "amour", "je", "tu", "et", "demain"});
        WORDS.put("de", new String[] {"hallo", "danke", "ja", "nein", "gut", "morgen", "nacht", "freund", "wasser",
                "essen", "haus", "katze", "hund", "buch", "liebe", "ich", "du", "und", "morgen"});
    }
    private static final Pattern WORD = Pattern.compile("\\p{L}+");

    public static Translator getClient(TranslatorOptions options) {
        return new Client(options.getSourceLanguage(), options.getTargetLanguage());
    }

    static String translateText(String text, String src, String dst) {
        if (src.equals(dst)) return text;
        String[] from = WORDS.get(src);
        String[] to = WORDS.get(dst);
        if (from == null || to == null) return "[" + dst + "] " + text;
        Map<String, String> table = new HashMap<>();
        for (int i = from.length - 1; i >= 0; i--) table.put(from[i], to[i]);
        Matcher m = WORD.matcher(text);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (m.find()) {
            out.append(text, last, m.start());
            String word = m.group();
            String t = table.get(word.toLowerCase(Locale.ROOT));
            out.append(t == null ? word : matchCase(word, t));
            last = m.end();
        }
        out.append(text.substring(last));
        return out.toString();
    }

    private static String matchCase(String source, String word) {
        if (source.length() > 1 && source.equals(source.toUpperCase(Locale.ROOT))) return word.toUpperCase(Locale.ROOT);
        if (Character.isUpperCase(source.charAt(0))) return Character.toUpperCase(word.charAt(0)) + word.substring(1);
        return word;
    }

    private static final class Client implements Translator {
        private final String source;
        private final String target;
        private boolean closed;

        Client(String source, String target) {
            this.source = source;
            this.target = target;
        }

        @Override
        public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
            TaskCompletionSource<Void> src = new TaskCompletionSource<>();
            if (closed) {
                src.setException(new IllegalStateException("Translator has been closed"));
            } else {
                RemoteModelManager.markDownloaded(source);
                RemoteModelManager.markDownloaded(target);
                src.setResult(null);
            }
            return src.getTask();
        }

        @Override
        public Task<String> translate(String input) {
            TaskCompletionSource<String> src = new TaskCompletionSource<>();
            if (closed) {
                src.setException(new IllegalStateException("Translator has been closed"));
            } else if (!RemoteModelManager.isDownloaded(source) || !RemoteModelManager.isDownloaded(target)) {
                src.setException(new IllegalStateException("Translation model for " + source + ">" + target + " is not downloaded"));
            } else {
                src.setResult(translateText(input, source, target));
            }
            return src.getTask();
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
