package so.kernel.core.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import so.util.StringUtil;

/**
 * Builds DecimalFormat instances from patterns with a short prefix syntax. '~' caps the integer
 * digits and '@' enables inline separator definitions. Both prefixes are stripped before the
 * pattern reaches DecimalFormat.
 */
public class ExtendedFormatFactory {
    /**
     * Private constructor.
     */
    private ExtendedFormatFactory() {
    }

    /**
     * Parse a formatting pattern extended with some character in begin. Character groups are
     * character that has special meaning in string. Characters in first group must be written at
     * begin of if string, charcters in second group can exists after regular car that formatter
     * can translate. Currently supported:
     * <p/>
     * Two groups specifies which character can be written at begin of string, escaped characters
     * are skipped.
     * <ul>
     * <li>First character group: <dl>
     *    <dt>'@' -</dt><dd>Ask formatter that next or first charcter specifies group separator or
     * decimal separator.</dd>
     *    <dt>'~' -</dt><dd>Ask formatter that number integer part is limited by the count of
     * '0' and '#' before the decimal point.</dd>
     * </dl></li>
     * <li>Second character group:<dl>
     *   <dt>',' -</dt><dd>Ask formatter that next character specifies group separator.</dd>
     *   <dt>'.' -</dt><dd>Ask formatter that next character specifies decimal separator.</dd>
     * </dl></li>
     * </ul>
     * <p/>
     * @param s pattern to parse.
     * <p/>
     * @return Object[] - first object is String of extended part without special characters,
     * second is String that specifies group separator, third is String that specifies
     * decimal separator and fourth is Integer that specifies maximal number of digits in integer
     * part.
     * <p/>
     * @throws IllegalArgumentException if group separator or decimal separator is redefined.
     */
    private static final Object[] parseExendedDecimalFormat(String s)
                throws IllegalArgumentException {
        // '~' is recognised only as the very first character and '@' only right after it. So
        // "~@..." works, but "@~..." leaves the '~' in the pattern.
        Integer      intParam = null;

        if (StringUtil.startsWith(s, '~')) {
            s = s.substring(1);

            // Digits are counted up to the decimal point of the positive subpattern, the first '.'
            // or ';'. For "~#,##0.00" the three '#' and one '0' give a cap of 4. After '@' the
            // character that follows a ',' defines the group separator, so it is skipped.
            int maxIntPart = 0;

            for (int i = 0; (i < s.length()) && (s.charAt(i) != '.') && (s.charAt(i) != ';'); i++) {
                if ((s.charAt(i) == '0') || (s.charAt(i) == '#')) {
                    maxIntPart++;
                } else if ((s.charAt(i) == ',') && StringUtil.startsWith(s, '@')) {
                    i++;
                }
            }

            // A '~' with no '0' or '#' leaves the cap null, which means no limit.
            if (maxIntPart > 0) {
                intParam = maxIntPart;

            }
        }

        // Without '@' the pattern is returned as is, and ',' and '.' keep their standard
        // DecimalFormat meaning.
        if (!StringUtil.startsWith(s, '@')) {
            return new Object[] {
                       s, null, null, intParam
                   };
        }

        // skip drives a small state machine. A value of 1 or 2 marks that the previous character
        // was ',' or '.'. Adding UPPER_STATES at the next character turns that into STATE_GROUP or
        // STATE_DEC, meaning the current character is the separator symbol itself.
        final int UPPER_STATES = 1000;
        final int STATE_CLEAR = 0;
        final int CHAR_GROUP_SEP = 1;
        final int CHAR_DEC_SEP = 2;
        final int STATE_GROUP = UPPER_STATES + CHAR_GROUP_SEP;
        final int STATE_DEC = UPPER_STATES + CHAR_DEC_SEP;
        int skip = 0;                       // current state
        char groupSeparator = '\0';            // group separator
        char decimalSeparator = '\0';          // decimal separator
        boolean escaped = false;            // escaped context
        StringBuilder rets = new StringBuilder();

        // Index 0 holds the '@', which is dropped. For example, "@#,.##0.,00" yields the pattern
        // "#,##0.00", group separator '.' and decimal separator ','. The ',' and '.' markers stay
        // in the pattern; only the character after each one is consumed.
        for (int i = 1; i < s.length(); i++) {
            if (skip != 0) {
                skip += UPPER_STATES;        // clear special
                // position
            }                                   // state, set it

            // to next state

            // Detect escape sequences and enter special position state
            if (!escaped && (skip == 0)) {
                // Inside quotes ',' and '.' are literals. In a special state the switch is
                // bypassed, so a quote right after ',' or '.' becomes the separator rather than
                // opening an escape.
                switch (s.charAt(i)) {
                case '\'':                  // escape
                    escaped = true;

                    break;

                case ',':                   // group separator
                    skip = CHAR_GROUP_SEP;

                    break;

                case '.':                   // decimal separator
                    skip = CHAR_DEC_SEP;

                    break;
                }
            } else if (escaped) {
                if (s.charAt(i) == '\'') {
                    escaped = false;
                }
            }

            // Store character of regular position state
            if (skip < UPPER_STATES) {
            	// Quote characters and the ',' or '.' markers themselves are kept, so
            	// DecimalFormat still sees its usual pattern syntax.
            	rets.append(s.charAt(i));
            } else {

                // Test and store and character of special position state
                if (skip == STATE_GROUP) {
                    // '\0' means "not yet defined". Repeating the same separator is accepted; a
                    // different one throws.
                    if (groupSeparator == '\0') {
                        groupSeparator = s.charAt(i);
                    } else if (groupSeparator != s.charAt(i)) {
                        throw new IllegalArgumentException(
                            "Group separator can't be redefined!");
                    }
                } else if (skip == STATE_DEC) {
                    if (decimalSeparator == '\0') {
                        decimalSeparator = s.charAt(i);
                    } else if (decimalSeparator != s.charAt(i)) {
                        throw new IllegalArgumentException(
                            "Decimal separator can't be redefined!");
                    }
                }

                skip = 0;                   // next is regular
                // character
            }
        }

        // A ',' or '.' as the final character leaves its state pending when the loop ends, so it
        // defines no separator. The array order is pattern, group separator, decimal separator,
        // integer cap; undefined separators stay null.
        Object[] retval = new Object[] {
                              rets.toString(), null, null, intParam
                          };

        if (groupSeparator != '\0') {
            retval[1] = Character.toString(groupSeparator);
        }

        if (decimalSeparator != '\0') {
            retval[2] = Character.toString(decimalSeparator);
        }

        return retval;
    }

    /**
     * Create a formatter with extended formatting pattern.
     * <p/>
     * @param s pattern defined as in DecimalFormat with some extensions. Extended parts
     * <p/>
     * @return new decimal formatter <code>DecimalFormat</code>.
     * <p/>
     * @throws IllegalArgumentException if an extended special character is at wrong place or
     * group separator is redefined in pattern or some pattern error.
     * @see ExtendedFormatFactory#parseExendedDecimalFormat(String)
     */
    public static final DecimalFormat getExendedDecimalFormat(String s)
                throws IllegalArgumentException {
        return getExendedDecimalFormat(s, Locale.getDefault());
    }

    /**
     * Create a formatter with extended formatting pattern.
     * <p/>
     * @param s pattern defined as in DecimalFormat with some extensions. Extended parts
     * <p/>
     * @param locale <code>Locale</code> for symbols of decimal format.
     * <p/>
     * @return new decimal formatter <code>DecimalFormat</code>.
     * <p/>
     * @see ExtendedFormatFactory#parseExendedDecimalFormat(String)
     */
    public static final DecimalFormat getExendedDecimalFormat(String s, Locale locale)
                throws IllegalArgumentException {
        // Each call parses the pattern again and returns a new DecimalFormat. DecimalFormat is not
        // thread-safe, so callers should not share one instance across threads without
        // synchronization.
        DecimalFormatPattern dfp = new DecimalFormatPattern(s);

        return dfp.getDecimalFormat(locale);
    }

    /**
     * Create a formatter with extended formatting pattern.
     * <p/>
     * @param s pattern defined as in DecimalFormat with some extensions.
     *          Extended parts
     * <p/>
     * @return newly created decimal formatter <code>DecimalFormat</code>.
     * <p/>
     * @throws IllegalArgumentException if an extended special character is at wrong place or
     * group separator is redefined in pattern or some pattern error.
     * @see ExtendedFormatFactory#parseExendedDecimalFormat(String)
     */
    public static final DecimalFormat getExendedBigDecimalFormat(String s)
    	throws IllegalArgumentException {
        return getExendedBigDecimalFormat(s, Locale.getDefault());
    }

    /**
     * Create a formatter with extended formatting pattern.
     * <p/>
     * @param s pattern defined as in DecimalFormat with some extensions. Extended parts
     * <p/>
     * @param locale <code>Locale</code> for symbols of decimal format.
     * <p/>
     * @return newly created decimal formatter <code>DecimalFormat</code>.
     * <p/>
     * @see ExtendedFormatFactory#parseExendedDecimalFormat(String)
     */
    public static final DecimalFormat getExendedBigDecimalFormat(String s, Locale locale)
    	throws IllegalArgumentException {
        DecimalFormatPattern dfp = new DecimalFormatPattern(s);

        return dfp.getBigDecimalFormat(locale);
    }

    /**
     * Class storing decimal formatter pattern extensions. This class is immutable. Object of
     * this class can produce <code>DecimalFormat</code> with <code>getDecimalFormat</code> method.
     * <p/>
     */
    public static class DecimalFormatPattern {
        /**
         * Value of <code>pattern</code> field.
         */
        private final String pattern;

        /**
         * Value of <code>groupSeparator</code> field.
         */
        private char groupSeparator = '\0';

        /**
         * Value of <code>decimalSeparator</code> field.
         */
        private char decimalSeparator = '\0';
        
        /**
         * DecimalFormat integer part max length
         */
        private int maxInteger = 0;

        /**
         * Create decimal format pattern with extended formatting pattern.
         * <p/>
         * @param s pattern defined as in DecimalFormat with some extensions. Extended parts
         * <p/>
         * @throws IllegalArgumentException if an extended special character is at wrong place
         * or group separator is redefined in pattern or some pattern error.
         * @see ExtendedFormatFactory#parseExendedDecimalFormat(String)
         */
        public DecimalFormatPattern(String s) throws IllegalArgumentException {
            // Separators arrive as one-character strings or null. Null keeps the '\0' sentinel,
            // which later means the locale's symbol is used.
            Object[] parsed = parseExendedDecimalFormat(s);

            if (parsed[1] != null) {
                groupSeparator = ((String) parsed[1]).charAt(0);
            }

            if (parsed[2] != null) {
                decimalSeparator = ((String) parsed[2]).charAt(0);
            }

            pattern = (String) parsed[0];

            if (parsed[3] != null) {
            	maxInteger = (Integer) parsed[3];
            }
            
            checkInputParams();
            // Building once with the default locale makes a bad pattern fail here with
            // DecimalFormat's IllegalArgumentException rather than at first use. The result is
            // discarded.
            createDecimalFormat(Locale.getDefault());  // test if not throws exception
        }

        /**
         * Check input parameters of object that will be used for producing new
         * <code>DecimalFormat</code>.
         * <p/>
         * @throws IllegalArgumentException if group separator equals decimal separator and
         * they are in extended format.
         */
        private void checkInputParams() throws IllegalArgumentException {
            // Only a clash between two explicitly defined, identical separators is rejected here.
            // A clash with a locale symbol is resolved in createDecimalFormatSymbols.
            if ((groupSeparator != '\0') || (decimalSeparator != '\0')) {
                if (groupSeparator == decimalSeparator) {
                    throw new IllegalArgumentException(
                        "Decimal separator is same as group separator.");
                }
            }
        }

        /**
         * @param locale <code>Locale</code> for symbols of decimal format.
         * <p/>
         * @return new symbols object for decimal format <code>DecimalFormat</code>.
         */
        private DecimalFormatSymbols createDecimalFormatSymbols(Locale locale) {
        	DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);

            if ((decimalSeparator != '\0') || (groupSeparator != '\0')) {
                // When only the group separator is defined and it equals the locale's decimal
                // separator, the locale's decimal and monetary decimal separators take the locale's
                // group separator, so the two symbols are swapped. The next branch does the same
                // for the opposite case.
                if ((decimalSeparator == '\0') && (groupSeparator == dfs.getDecimalSeparator())) {
                    dfs.setDecimalSeparator(dfs.getGroupingSeparator());
                    dfs.setMonetaryDecimalSeparator(dfs.getGroupingSeparator());
                } else if ((groupSeparator == '\0') && (decimalSeparator == dfs.getGroupingSeparator())) {
                    dfs.setGroupingSeparator(dfs.getDecimalSeparator());
                }

                // Explicit separators are applied after the clash handling so they always override
                // the locale's symbols.
                if (groupSeparator != '\0') {
                    dfs.setGroupingSeparator(groupSeparator);
                }

                if (decimalSeparator != '\0') {
                    dfs.setDecimalSeparator(decimalSeparator);
                    dfs.setMonetaryDecimalSeparator(decimalSeparator);
                }
            }
            
            return dfs;
        }

        /**
         * Create a formatter with extended formatting pattern.
         * <p/>
         * @param locale entry name used for getting symbols.
         * <p/>
         * @return newly created decimal formatter <code>DecimalFormat</code>.
         * <p/>
         * @throws IllegalArgumentException if an extended special character is at wrong place
         * or group separator is redefined in pattern or some pattern error.
         * @see ExtendedFormatFactory#parseExendedDecimalFormat(String)
         */
        private DecimalFormat createDecimalFormat(Locale locale)
            throws IllegalArgumentException {
            DecimalFormatSymbols dfs = createDecimalFormatSymbols(locale);
            DecimalFormat res = new DecimalFormat(pattern, dfs);
            
            // A cap of 0 means no cap. Otherwise DecimalFormat drops the highest integer digits,
            // so a cap of 4 formats 12345 as "2345".
            if (maxInteger > 0) {
            	res.setMaximumIntegerDigits(maxInteger);
            }

            return res;
        } 
        
        /**
         * Create a formatter with extended formatting pattern (for BigDecimal)
         * <p/>
         * @param locale entry name used for getting symbols.
         * <p/>
         * @return newly created decimal formatter <code>DecimalFormat</code>.
         * <p/>
         * @throws IllegalArgumentException if an extended special character is at wrong place
         * or group separator is redefined in pattern or some pattern error.
         * @see ExtendedFormatFactory#parseExendedDecimalFormat(String)
         */
        private DecimalFormat createBigDecimalFormat(Locale locale)
            throws IllegalArgumentException {
            // This uses the same symbols and integer cap as createDecimalFormat; only the
            // formatter class differs.
            DecimalFormatSymbols dfs = createDecimalFormatSymbols(locale);
            DecimalFormat res = new BigDecimalFormat(pattern, dfs);
            
            if (maxInteger > 0) {
            	res.setMaximumIntegerDigits(maxInteger);
            }

            return res;
        }

        /**
         * Create a formatter with extended formatting pattern.
         * <p/>
         * @param locale <code>Locale</code> for symbols of decimal format.
         * <p/>
         * @return newly created decimal formatter <code>DecimalFormat</code>.
         * <p/>
         * @throws IllegalArgumentException if pattern is in wrong format.
         * @see ExtendedFormatFactory#parseExendedDecimalFormat(String)
         */
        public DecimalFormat getDecimalFormat(Locale locale)
            throws IllegalArgumentException {
            return createDecimalFormat(locale);
        }

        /**
         * Create a formatter with extended formatting pattern.
         * <p/>
         * @return newly created decimal formatter <code>DecimalFormat</code>.
         * <p/>
         * @throws IllegalArgumentException if pattern is in wrong format.
         * @see ExtendedFormatFactory#parseExendedDecimalFormat(String)
         */
        public DecimalFormat getDecimalFormat() throws IllegalArgumentException {
            return getDecimalFormat(Locale.getDefault());
        }

        /**
         * Create a formatter with extended formatting pattern (to use for BigDecimal).
         * <p/>
         * @param locale <code>Locale</code> for symbols of decimal format.
         * <p/>
         * @return newly created decimal formatter <code>DecimalFormat</code>.
         * <p/>
         * @throws IllegalArgumentException if pattern is in wrong format.
         * @see ExtendedFormatFactory#parseExendedDecimalFormat(String)
         */
        public DecimalFormat getBigDecimalFormat(Locale locale)
            throws IllegalArgumentException {
            return createBigDecimalFormat(locale);
        }

        /**
         * Create a formatter with extended formatting pattern (to use for BigDecimal).
         * <p/>
         * @return newly created decimal formatter <code>DecimalFormat</code>.
         * <p/>
         * @throws IllegalArgumentException if pattern is in wrong format.
         * @see ExtendedFormatFactory#parseExendedDecimalFormat(String)
         */
        public DecimalFormat getBigDecimalFormat() throws IllegalArgumentException {
            return getBigDecimalFormat(Locale.getDefault());
        }
    } // class DecimalFormatPattern
}
