package org.talleto.storage.db.devopsagent.requestlog.service;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Sanitizes caller-supplied text into a tsquery-compatible string.
 *
 * <p>Input is split on whitespace / comma / tsquery-grammar-ambiguous
 * tokens, operator glyphs are stripped from each token, and the tokens are
 * re-joined with {@code |} (OR) or {@code &} (AND). An empty or
 * operator-only input coerces to {@code ""}.
 */
public final class SearchQueryTokenizer {

    /** Tokenisation regex. Whitespace + commas split; the glyphs
     *  {@code | : ; /} also split rather than being escaped. */
    private static final String SPLIT_PATTERN = "[\\s,|:;/]+";

    /** Tokens carrying tsquery operator glyphs ({@code & | ! ( )}) get
     *  the offending glyph stripped before re-join. */
    private static final String STRIP_OPERATORS = "[&|!()]";

    private SearchQueryTokenizer() {}

    /**
     * @param raw      raw caller string; nullable.
     * @param matchAll {@code true} joins tokens with {@code &} (AND);
     *                 {@code false} joins with {@code |} (OR).
     * @return the tokenised tsquery string, or {@code ""} when no
     *         usable tokens remain.
     */
    public static String tokenize(String raw, boolean matchAll) {
        if (StringUtils.isBlank(raw)) return "";
        // A leading separator yields an empty first element. The isEmpty check below drops it.
        String[] split = raw.split(SPLIT_PATTERN);
        List<String> kept = new ArrayList<>(split.length);
        for (String token : split) {
            // '|' has already split the input, so this strips '&', '!' and parentheses inside
            // tokens. For example, "a&b, !c" gives "ab" and "c", joined as "ab|c".
            String stripped = token.replaceAll(STRIP_OPERATORS, "");
            if (!stripped.isEmpty()) kept.add(stripped);
        }
        // Operator-only input such as "!()" ends up here and returns "".
        if (kept.isEmpty()) return "";
        String op = matchAll ? "&" : "|";
        return String.join(op, kept);
    }
}
