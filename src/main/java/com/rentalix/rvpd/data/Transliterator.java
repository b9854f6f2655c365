/*
 * Two static helpers over the word data. transliterate maps Cyrillic letters through two parallel
 * tables and passes every other character through unchanged. format swaps the stress marker for a
 * combining accent.
 */
package com.rentalix.rvpd.data;

/**
 * Latin spelling of Russian forms, and the data's stress mark ('#' right after the stressed
 * vowel) shown as a combining acute accent.
 */
public class Transliterator {

    /**
     * The two tables must keep the same length and order, because a letter's index in CYRILLIC
     * picks its spelling in LATIN: 'щ' sits at 26 and gives "shch".
     */
    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "yo", "zh", "z", "i", "y",
            "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch",
            "\"", "y", "'", "e", "yu", "ya"};

    /**
     * Characters other than Cyrillic letters, '#' and '—' among them, stay as they are. An upper
     * case letter gives a capitalised spelling: "Ж" becomes "Zh".
     */
    public static String transliterate(String text) {
        StringBuilder result = new StringBuilder(text.length() * 2);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int index = CYRILLIC.indexOf(Character.toLowerCase(c));
            if (index < 0) {
                result.append(c);
            } else if (Character.isUpperCase(c)) {
                // Only the first character is upper-cased, so 'Щ' gives "Shch".
                result.append(Character.toUpperCase(LATIN[index].charAt(0)))
                        .append(LATIN[index].substring(1));
            } else {
                result.append(LATIN[index]);
            }
        }
        return result.toString();
    }

    public static CharSequence format(String text) {
        return text.replace('#', '\u0301');
    }
}
