/*
 * Formats numbers by a pattern and symbols, and parses text into BigDecimal values instead of Long
 * or Double.
 */
package so.kernel.core.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * A DecimalFormat whose parsing gives BigDecimal.
 */
public class BigDecimalFormat extends DecimalFormat {
    private static final long serialVersionUID = 1L;

    public BigDecimalFormat(String pattern, DecimalFormatSymbols symbols) {
        super(pattern, symbols);
        setParseBigDecimal(true);
    }
}
