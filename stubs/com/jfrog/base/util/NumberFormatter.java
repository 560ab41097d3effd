// Stand-in for the maker's library class com.jfrog.base.util.NumberFormatter.
package com.jfrog.base.util;

import java.util.Locale;

public final class NumberFormatter {

    private NumberFormatter() {
    }

    /**
     * Formats a fraction as a percentage with two decimals, e.g. 0.1234 gives "12.34%".
     */
    public static String formatPercentage(double fraction) {
        return String.format(Locale.ROOT, "%.2f%%", fraction * 100);
    }
}
