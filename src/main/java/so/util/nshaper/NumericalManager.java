package so.util.nshaper;

import java.awt.font.NumericShaper;

/**
 * Reads the numerical shape part of a pattern and shapes digits with it.
 */
public final class NumericalManager {
    private NumericalManager() {
    }

    /**
     * @return the shape and the rest of the pattern when it starts with "{NAME}", NAME a constant
     * of NumericShaper.Range; otherwise null.
     */
    public static NumericalShapingFragment parse(String pattern) {
        if (pattern == null || !pattern.startsWith("{")) {
            return null;
        }
        int end = pattern.indexOf('}');
        if (end < 0) {
            return null;
        }
        try {
            NumericShaper.Range range = NumericShaper.Range.valueOf(pattern.substring(1, end));
            return new NumericalShapingFragment(new NumericalShape(range), pattern.substring(end + 1));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * @return the text with its ASCII digits in the digit shapes of the given script.
     */
    public static String shape(String text, NumericalShape shape) {
        char[] chars = text.toCharArray();
        NumericShaper.getShaper(shape.getRange()).shape(chars, 0, chars.length);
        return new String(chars);
    }
}
