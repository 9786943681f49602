// Stand-in for the kakasi library's Kakasi converter (com.kawao.kakasi), which no registry here serves;
// written from this app's callers (NewPhraseFragment).
package com.kawao.kakasi;

import android.content.Context;

/**
 * Converts Japanese text to Hepburn romaji: kanji by longest match in the KanwaDictionary, then
 * hiragana and katakana by table. The long vowel mark is written as '^'. Text it cannot convert
 * (latin letters, digits, unknown kanji) passes through unchanged.
 */
public class Kakasi {

    /** Romaji for the hiragana U+3041..U+3096 (katakana are mapped to hiragana first). */
    private static final String[] KANA = {
        "a", "a", "i", "i", "u", "u", "e", "e", "o", "o",
        "ka", "ga", "ki", "gi", "ku", "gu", "ke", "ge", "ko", "go",
        "sa", "za", "shi", "ji", "su", "zu", "se", "ze", "so", "zo",
        "ta", "da", "chi", "ji", "tsu", "tsu", "zu", "te", "de", "to", "do",
        "na", "ni", "nu", "ne", "no",
        "ha", "ba", "pa", "hi", "bi", "pi", "fu", "bu", "pu", "he", "be", "pe", "ho", "bo", "po",
        "ma", "mi", "mu", "me", "mo",
        "ya", "ya", "yu", "yu", "yo", "yo",
        "ra", "ri", "ru", "re", "ro",
        "wa", "wa", "i", "e", "o", "n", "vu", "ka", "ke"
    };

    private final KanwaDictionary dictionary;
    private boolean wakachigaki;

    public Kakasi(Context context, KanwaDictionary dictionary) {
        this.dictionary = dictionary;
    }

    public void setWakachigakiMode(boolean wakachigaki) {
        this.wakachigaki = wakachigaki;
    }

    // Words are: each dictionary match, each run of kana between them, and each run of other
    // non-space characters. Wakachigaki mode puts one space between words (none before . , ? ! : ;);
    // otherwise a space is written only where the input had whitespace.
    public String doString(String text) {
        StringBuilder out = new StringBuilder();
        boolean space = false;
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            int end = i + dictionary.matchLength(text, i);
            String word;
            if (end > i) {
                word = kanaToRomaji(dictionary.getReading(text.substring(i, end)));
            } else if (Character.isWhitespace(c)) {
                space = true;
                i++;
                continue;
            } else if (isKana(c)) {
                end = i + 1;
                while (end < n && isKana(text.charAt(end)) && dictionary.matchLength(text, end) == 0) {
                    end++;
                }
                word = kanaToRomaji(text.substring(i, end));
            } else {
                StringBuilder other = new StringBuilder();
                end = i;
                do {
                    other.append(toAscii(text.charAt(end)));
                    end++;
                } while (end < n && !isKana(text.charAt(end)) && !Character.isWhitespace(text.charAt(end))
                        && dictionary.matchLength(text, end) == 0);
                word = other.toString();
            }
            i = end;
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0 && (space || (wakachigaki && ".,?!:;".indexOf(word.charAt(0)) < 0))) {
                out.append(' ');
            }
            out.append(word);
            space = false;
        }
        return out.toString();
    }

    private static boolean isKana(char c) {
        return (c >= 0x3041 && c <= 0x3096) || (c >= 0x30A1 && c <= 0x30F6) || c == 0x30FC;
    }

    private static char toAscii(char c) {
        if (c == '\u3002') {
            return '.';
        } else if (c == '\u3001') {
            return ',';
        } else if (c >= 0xFF01 && c <= 0xFF5E) {
            return (char) (c - 0xFEE0);  // full-width ASCII such as ？ and ！
        }
        return c;
    }

    private static String kanaToRomaji(String kana) {
        StringBuilder out = new StringBuilder();
        boolean doubleNext = false;
        for (int i = 0; i < kana.length(); i++) {
            char c = toHiragana(kana.charAt(i));
            if (c == 'っ') {
                doubleNext = true;
                continue;
            }
            if (c == 'ー') {
                out.append('^');
                continue;
            }
            if (c < 0x3041 || c > 0x3096) {
                out.append(c);
                continue;
            }
            String syllable = KANA[c - 0x3041];
            char next = i + 1 < kana.length() ? toHiragana(kana.charAt(i + 1)) : 0;
            String stem = syllable.substring(0, syllable.length() - 1);
            if ((next == 'ゃ' || next == 'ゅ' || next == 'ょ') && syllable.endsWith("i") && stem.length() > 0) {
                // きゃ kya, but しゃ sha, ちゃ cha, じゃ ja
                boolean palatal = stem.endsWith("sh") || stem.endsWith("ch") || stem.equals("j");
                syllable = stem + (palatal ? "" : "y") + KANA[next - 0x3041].charAt(1);
                i++;
            } else if ("ぁぃぅぇぉ".indexOf(next) >= 0 && "ぁぃぅぇぉ".indexOf(c) < 0) {
                // ファ fa, ティ ti, チェ che, ウィ wi, イェ ye
                if (stem.length() == 0) {
                    stem = syllable.equals("u") ? "w" : syllable.equals("i") ? "y" : syllable;
                }
                syllable = stem + KANA[next - 0x3041];
                i++;
            }
            if (doubleNext && "aiueon".indexOf(syllable.charAt(0)) < 0) {
                out.append(syllable.startsWith("ch") ? 't' : syllable.charAt(0));
            }
            doubleNext = false;
            out.append(syllable);
        }
        return out.toString();
    }

    private static char toHiragana(char c) {
        return c >= 0x30A1 && c <= 0x30F6 ? (char) (c - 0x60) : c;
    }
}
