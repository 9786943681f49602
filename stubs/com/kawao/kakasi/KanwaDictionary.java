// Stand-in for the kakasi library's KanwaDictionary (com.kawao.kakasi), which no registry here serves;
// written from this app's callers (NewPhraseFragment).
package com.kawao.kakasi;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Kanji words and their hiragana readings, read from the raw resource "kanwadict". */
public class KanwaDictionary {

    private final Map<String, String> readings = new HashMap<String, String>();
    private int maxLength;

    public KanwaDictionary() {
    }

    // Format: UTF-8; each non-blank line not starting with '#' is "<kanji word> <hiragana reading>" split by one ASCII space.
    public void load(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            int space = line.indexOf(' ');
            if (line.trim().isEmpty() || line.startsWith("#") || space <= 0) {
                continue;
            }
            String word = line.substring(0, space);
            readings.put(word, line.substring(space + 1).trim());
            maxLength = Math.max(maxLength, word.length());
        }
    }

    /** Length of the longest word that starts at text[start], or 0 when none does. */
    int matchLength(String text, int start) {
        for (int length = Math.min(maxLength, text.length() - start); length > 0; length--) {
            if (readings.containsKey(text.substring(start, start + length))) {
                return length;
            }
        }
        return 0;
    }

    String getReading(String word) {
        return readings.get(word);
    }
}
