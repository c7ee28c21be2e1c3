package com.dallemex.mylio.utils;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {
    /**
     * Tokenizes <q>text</q> to a list of <i>tokens</i>. A token is a word delimited by
     * <q>delimiters</q> and optionally surrounded by <q>quotes</q>. Delimiters are not included in
     * the token unless the token is surrounded by quotes.
     */
    public static List<String> tokenize(String text, List<Character> delimiters,
                                        List<Character> quotes) {
        List<String> tokens = new ArrayList<>();
        Character quoteChar = null; // current quote character
        int startIndex = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoteChar == null) {
                if (quotes.contains(c)) {                                    // matched quote char
                    // A quote opens only at the start or right after a delimiter; elsewhere it
                    // stays literal, so it's is one token.
                    if (i == 0 || delimiters.contains(text.charAt(i - 1))) { // matches as prefix
                        quoteChar = c;                                       // - start of quote
                    } else {
                        continue;                                            // - not a prefix
                    }
                } else if (delimiters.contains(c)) {                         // matched delimiter
                    String token = text.substring(startIndex, i);            // - token terminated
                    // Consecutive delimiters give empty tokens, which are dropped.
                    if (!token.isEmpty()) {
                        tokens.add(token);
                    }
                } else {
                    continue;                                                // didn't match anything
                }
                // Also reached for an opening quote, so the quote is left out of the token.
                startIndex = i + 1;                                          // - delimiter was eaten
            } else if (c == quoteChar) {                                     // possible end of quote
                // A closing quote counts only before a delimiter or the end. For example, say "hi
                // there" now gives say, hi there, now.
                if (i + 1 == text.length() || delimiters.contains(text.charAt(i + 1))) {
                    String token = text.substring(startIndex, i);            // - quote was matched
                    if (!token.isEmpty()) {
                        tokens.add(token);
                    }
                    quoteChar = null;
                    startIndex = i + 1;                                      // - delimiter was eaten
                }
            }
        }
        // With an unclosed quote, the rest after it becomes one token, e.g. a "b c gives a, b c.
        if (startIndex < text.length()) {                                    // terminate last token
            String token = text.substring(startIndex, text.length());
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        return tokens;
    }
}
