/*
 * Tests for ExtendedFormatFactory's decimal patterns and for TextPatternFormatter. For decimal
 * patterns they cover "~", which caps the integer digits, "@", which sets the separators inline,
 * the patterns that are rejected, and BigDecimal parsing. For text patterns they cover character
 * filtering, case, truncation, memo wrapping, rejected patterns, the digit-shaping prefix, format
 * and parse.
 */
package so.kernel.core.format;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Locale;

import org.junit.Test;

public class FormatTest {

    @Test
    public void tildeCapsTheIntegerDigits() {
        // The "~" pattern has four integer digit places, so 12345.5 keeps only "2,345", while the
        // same pattern without "~" prints all five digits.
        DecimalFormat f = ExtendedFormatFactory.getExendedDecimalFormat("~#,##0.00", Locale.US);
        assertEquals("2,345.50", f.format(12345.5));
        assertEquals("12,345.50",
            ExtendedFormatFactory.getExendedDecimalFormat("#,##0.00", Locale.US).format(12345.5));
        // Combined with "@", the cap still applies: 12345 prints as "2.345", with "." grouping.
        assertEquals("2.345", ExtendedFormatFactory.getExendedDecimalFormat("~@#,.##0", Locale.US).format(12345));
        assertEquals("2,345.50",
            ExtendedFormatFactory.getExendedDecimalFormat("~#,##0.00;(#,##0.00)", Locale.US).format(12345.5));
    }

    @Test
    public void atDefinesInlineSeparators() throws Exception {
        DecimalFormat f = ExtendedFormatFactory.getExendedDecimalFormat("@#,.##0.,00", Locale.US);
        // Here the inline definitions give "." for grouping and "," for decimals, so 1234.5 prints
        // as "1.234,50".
        assertEquals("1.234,50", f.format(1234.5));
        DecimalFormat groupOnly = ExtendedFormatFactory.getExendedDecimalFormat("@#,.##0", Locale.US);
        // Even with only the grouping separator defined, "1.234,5" parses to 1234.5.
        assertEquals(1234.5, groupOnly.parse("1.234,5").doubleValue(), 0);
    }

    @Test
    public void redefinedOrEqualSeparatorsAndBadPatternsAreRejected() {
        // Each is rejected: a grouping separator defined twice, a decimal separator defined twice,
        // and two decimal points.
        for (String p : new String[] {"@#,.##,,0", "@#,.##0..00", "#.#.#"}) {
            try {
                ExtendedFormatFactory.getExendedDecimalFormat(p, Locale.US);
                fail(p);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void bigDecimalFormatParsesToBigDecimal() throws Exception {
        DecimalFormat f = ExtendedFormatFactory.getExendedBigDecimalFormat("#,##0.00", Locale.US);
        // Parsing keeps all 20 integer digits and the 2 fraction digits exactly, which a double
        // could not.
        assertEquals(new BigDecimal("12345678901234567890.12"), f.parse("12,345,678,901,234,567,890.12"));
        // The plain factory's parse does not return a BigDecimal.
        assertFalse(ExtendedFormatFactory.getExendedDecimalFormat("0", Locale.US).parse("1.5") instanceof BigDecimal);
    }

    @Test
    public void textPatternsFilterCaseAndTruncate() {
        // "AN4" keeps letters and digits only and stops after four: "a-b1_2x" becomes "ab12".
        assertEquals("ab12", new TextPatternFormatter("AN4").formatString("a-b1_2x"));
        // "U4" upper-cases and kept the space: the first four accepted characters are a, b, space
        // and c.
        assertEquals("AB C", new TextPatternFormatter("U4", Locale.ROOT).formatString("ab c9d"));
        // "L10" keeps letters only, in lower case.
        assertEquals("abc", new TextPatternFormatter("L10", Locale.ROOT).formatString("A1B2C"));
        // "X4" accepts any character and cuts the text to four.
        assertEquals("a-_1", new TextPatternFormatter("X4").formatString("a-_123"));
        TextPatternFormatter extra = new TextPatternFormatter("A[-_]20");
        assertEquals("A20", extra.getPattern());
        // The bracketed "-_" allows those two characters in addition to letters, but getPattern
        // does not show them; the "." is dropped.
        assertEquals("a-b_cd", extra.formatString("a-b_c.d"));
        // A null pattern falls back to "AN100".
        assertEquals("AN100", new TextPatternFormatter(null).getPattern());
    }

    @Test
    public void memoPatternWrapsLines() {
        TextPatternFormatter f = new TextPatternFormatter("40*5*4");
        assertEquals("X40", f.getPattern());
        assertEquals(5, f.getRowsNumber());
        // "40*5*4" is reported as X40 with 5 rows, and the text wraps every 4 characters: 10
        // letters give lines of 4, 4 and 2.
        assertEquals("abcd\nefgh\nij", f.formatString("abcdefghij"));
        assertEquals("abcdefghij\nklmnopqrst",
            new TextPatternFormatter("X100*2*10").formatString("abcdefghijklmnopqrstuvwxyz0123456789"));
    }

    @Test
    public void badPatternsAreRejectedAndKeepTheOldPattern() {
        TextPatternFormatter f = new TextPatternFormatter("AN5");
        // Each is rejected in turn: the letters in the wrong order, a repeated letter, an unknown
        // letter, a zero count, an overlong count and trailing text.
        for (String p : new String[] {"NA5", "AA5", "B5", "A0", "A12345", "A5B"}) {
            try {
                f.setPattern(p);
                fail(p);
            } catch (IllegalArgumentException expected) {
            }
        }
        // After every failed set, the earlier pattern and count remain.
        assertEquals("AN5", f.getPattern());
        assertEquals(5, f.getCharCount());
    }

    @Test
    public void shapePrefixShapesDigits() {
        TextPatternFormatter f = new TextPatternFormatter("{ARABIC}N3");
        assertEquals("{ARABIC}N3", f.getPattern());
        assertNotNull(f.getNumericalShape());
        // N3 keeps "123" and the prefix shapes those digits into Arabic-Indic digits.
        assertEquals("\u0661\u0662\u0663", f.formatString("1234"));
        assertNull(new TextPatternFormatter("N3").getNumericalShape());
    }

    @Test
    public void formatObjectGoesThroughTheFormatter() {
        assertEquals("ABC", new TextPatternFormatter("U3", Locale.ROOT).format("abcd"));
    }

    @Test
    public void parseConsumesTheWholeText() throws Exception {
        assertEquals("abc", new TextPatternFormatter("AN10").parseObject("abc"));
    }
}
