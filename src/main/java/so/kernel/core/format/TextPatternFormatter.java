/*
 * Formats any object as text limited by a compact pattern such as "AN100" or "UX20*5*40".
 * setPattern turns the pattern into character-class flags, a maximum length, optional extra letter
 * characters given in brackets, and optional memo rows and line width. formatString applies these
 * in order: it converts the input with toString, then truncates or filters it, optionally rewraps
 * it into lines, converts case with the locale, and finally shapes it with the numerical shape
 * when the pattern began with one. The Format methods delegate to formatString, and parsing
 * returns the input unchanged. Pattern state lives in fields that setPattern rewrites, so output
 * follows the most recent setPattern call.
 */
package so.kernel.core.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.StringTokenizer;

import so.util.nshaper.NumericalManager;
import so.util.nshaper.NumericalShape;
import so.util.nshaper.NumericalShapeProvider;
import so.util.nshaper.NumericalShapingFragment;

public class TextPatternFormatter extends Format implements NumericalShapeProvider {
	private static final long serialVersionUID = 7870011445745855469L;
	/**
	 * Characters counted as letters in addition to Character.isLetter when letters are enabled. A
	 * bracketed section in the pattern replaces this set, and a later pattern without brackets
	 * leaves it as it is.
	 */
	private String someChars = ",.#:;*'()\\/\"& ";
    private String pattern;
    private int charCount;
    Locale locale;
    private int flags;
    public static final int ENABLE_ALL = 1;
    public static final int ENABLE_LETTERS = 2;
    public static final int ENABLE_NUMBERS = 4;
    /**
     * The case flags sit in high bits so they combine with the three low enable bits in one mask;
     * 'U' alone yields 0x00020002.
     */
    public static final int FLAG_TO_UPPER = 0x00020000;
    public static final int FLAG_TO_LOWER = 0x00040000;
    private int rowsNumber = 0; 
    private int lineCharsNumber = 0;
    /**
     * True when the pattern contains '*'. CR and LF then survive filtering, and rowsNumber and
     * lineCharsNumber control rewrapping.
     */
    private boolean isMemoField = false;
    
    private NumericalShape numericalShape;

    public TextPatternFormatter(String pattern)
                throws IllegalArgumentException {
        setPattern(pattern);
        this.locale = Locale.getDefault();
    }

    public TextPatternFormatter(String pattern, Locale locale)
                throws IllegalArgumentException {
        setPattern(pattern);
        // setLocale replaces null with the default locale, so this constructor accepts a null
        // locale.
        setLocale(locale);
    }

    /**
     * @return the numericalShape
     */
    public NumericalShape getNumericalShape() {
		return numericalShape;
	}
    
    public void setPattern(String pattern)
                throws IllegalArgumentException {
        int i;
        int length;
        int flags;
        int numStart;
        int bracket;
        int closeBracket;
        String prefix;
        String suffix;

        // A missing or placeholder pattern falls back to "AN100": letters and digits, up to 100
        // characters.
        if (pattern == null || "".equals(pattern) || "Undefined".equals(pattern)) pattern = "AN100";

        // NumericalManager.parse may split off a leading numerical shape. Only the remaining
        // pattern is parsed below, and toPattern puts the prefix back when the pattern is stored.
        NumericalShapingFragment numericalShapingFragment = NumericalManager.parse(pattern);
        if (numericalShapingFragment != null) {
        	numericalShape = numericalShapingFragment.getNumericalShape();
        	pattern = numericalShapingFragment.getTrailingPattern();
        } else {
        	numericalShape = null;
        }
        
        // A '[' after the first character, followed later by ']', defines the extra letter
        // characters; "A[-_]20" sets someChars to "-_" and leaves "A20". A '[' at index 0, or one
        // with no later ']', stays in the pattern and then fails the checks below.
        if ((bracket = pattern.indexOf('[')) > 0) {
            if ((closeBracket = pattern.indexOf(']')) > bracket) {
                prefix = pattern.substring(0, bracket);
                someChars = pattern.substring(bracket + 1, closeBracket);

                if (closeBracket < pattern.length() - 1) {
                    suffix = pattern.substring(closeBracket + 1);
                    pattern = prefix + suffix;
                } else {
                    pattern = prefix;
                }
            }
        }

        //parse pattern for multi line string expression
        if (pattern.indexOf('*') > 0) {
            isMemoField = true;
            // A memo pattern starting with a digit gets an 'X' prefix, so "5*3*20" becomes pattern
            // "X5" with 3 rows of up to 20 characters.
            if (Character.isDigit(pattern.charAt(0))) {
                pattern = 'X' + pattern;
            }

            StringTokenizer tokens = new StringTokenizer(pattern, "*", false);

            // first must be string pattern
            pattern = tokens.nextToken();

            // is the next token, must be rows number
            if (tokens.hasMoreTokens()) {
                // A rows token that is not a number is skipped, so rowsNumber keeps its previous
                // value; the same holds for the width token below.
                try {
                    String memoRows = tokens.nextToken();
                	rowsNumber = Integer.parseInt(memoRows);
                } catch (NumberFormatException nfe) {
                	//no memo rows parameter
                }
            }

            // is the next token, must be characters per line
            if (tokens.hasMoreTokens()) {
                try {
                    String lineChars = tokens.nextToken();
                    lineCharsNumber = Integer.parseInt(lineChars);
                } catch (NumberFormatException nfe) {
                	//no characters per line parameter
                }
            }
        } else {
            // A pattern without '*' is not a memo field, so no earlier memo setting is kept.
            isMemoField = false;
            rowsNumber = 0;
            lineCharsNumber = 0;
        }

        length = pattern.length();
        i = 0;
        flags = 0;

        // Each letter adds bits to the local flags. A, U and L are allowed only as the first
        // letter. N is allowed once, and never after X. X is allowed first or right after A or U.
        // So "UN" and "AX" pass, while "NA" and "LX" throw.
        while (i < length) {
            if (!Character.isLetter(pattern.charAt(i))) {
                break;
            }

            switch (pattern.charAt(i)) {
            case 'A':
                if (flags != 0) {
                    throw new IllegalArgumentException(
                        "Invalid A in pattern. " + "Pattern is \"" + pattern +
                        "\"");
                }

                flags |= ENABLE_LETTERS;

                break;

            case 'N':
                if ((flags & (ENABLE_NUMBERS | ENABLE_ALL)) != 0) {
                    throw new IllegalArgumentException(
                        "Invalid N in pattern. " + "Pattern is \"" + pattern +
                        "\"");
                }

                flags |= ENABLE_NUMBERS;

                break;

            case 'X':
                if ((flags & ~ENABLE_LETTERS & ~FLAG_TO_UPPER) != 0) {
                    throw new IllegalArgumentException(
                        "Invalid X in pattern. " + "Pattern is \"" + pattern +
                        "\"");
                }

                flags |= ENABLE_ALL;

                break;

            case 'U':
                if (flags != 0) {
                    throw new IllegalArgumentException(
                        "Invalid U in pattern. " + "Pattern is \"" + pattern +
                        "\"");
                }

                flags |= FLAG_TO_UPPER | ENABLE_LETTERS;

                break;

            case 'L':
                if (flags != 0) {
                    throw new IllegalArgumentException(
                        "Invalid L in pattern. " + "Pattern is \"" + pattern +
                        "\"");
                }

                flags |= FLAG_TO_LOWER | ENABLE_LETTERS;

                break;

            default:
                throw new IllegalArgumentException(
                    ("Invalid symbol '" + pattern.charAt(i)) +
                    "' in pattern. " + "Pattern is \"" + pattern + "\"");
            }

            i++;
        } // letters

        int numlen = 0;
        numStart = i;
        while (i < length) {
            if (!Character.isDigit(pattern.charAt(i))) {
                break;
            }

            i++;
            numlen++;
        } // digits count

        // The rest must be one to four digits and nothing else, giving lengths from 1 to 9999;
        // "AN12345" and "AN10x" are rejected.
        if ((numlen == 0) || (numlen > 4) || (i != length)) {
            throw new IllegalArgumentException("Bad number at end of the pattern.");
        }

        else {
            // This local shadows the field. The flags and charCount fields are assigned only once
            // the whole pattern has validated.
            int charCount = Integer.parseInt(pattern.substring(numStart));
            if (charCount == 0) {
        		throw new IllegalArgumentException("Number of chars must be greather than 0.");
        	}
            this.pattern = (numericalShape == null) ? pattern : numericalShape.toPattern() + pattern;
            this.flags = flags;
            this.charCount = charCount;
        }
    }

    public String getPattern() {
        return pattern;
    }

    public int getCharCount() {
        return charCount;
    }

    public int getFlags() {
        return flags;
    }

    public int getRowsNumber() {
        return rowsNumber;
    }

    public int getLineCharsNumber() {
        return lineCharsNumber;
    }
    
    /**
	 * @param locale the locale to set
	 */
	public void setLocale(Locale locale) {
		if (locale == null) {
			this.locale = Locale.getDefault();
		} else {
			this.locale = locale;
		}
	}

	/**
	 * @return the locale
	 */
	public Locale getLocale() {
		return locale;
	}

    public String formatString(Object inObj) {
        String str = null;
        StringBuilder sb;

        if (inObj != null) {
            str = inObj.toString();
        }

        // With X the text is only cut to charCount characters. Otherwise each character is tested
        // and the loop stops once charCount characters are kept: "AN5" turns "a-b 12c3" into "ab
        // 12", because '-' is not in the default someChars but space is.
        if ((flags & ENABLE_ALL) != 0) {
            if (str.length() <= charCount) {
                sb = new StringBuilder(str);
            } else {
                sb = new StringBuilder(str.substring(0, charCount));
            }
        } else {
        	sb = new StringBuilder();
            for (int i = 0; (i < str.length()) && (sb.length() < charCount); i++) {
                if (!(((((flags & ENABLE_LETTERS) != 0) && isLetter(str.charAt(i))) ||
                          (((flags & ENABLE_NUMBERS) != 0) &&
                              isDigit(str.charAt(i)))) ||
                          (isMemoField &&
                              (str.charAt(i) == '\n' || str.charAt(i) == '\r')))) {
                    continue;
                }

                sb.append(str.charAt(i));
            }
        }

        // Rewraps the text into lines of at most lineCharsNumber characters. CR and LF become '\n'
        // and empty lines are dropped. With width 4, "abcdefghij" becomes "abcd\nefgh\nij". The
        // number of lines produced is bounded by rowsNumber.
        if (lineCharsNumber > 0) {
            StringBuilder newString = new StringBuilder();
            StringTokenizer currentTextTokens = new StringTokenizer(sb.toString(), "\n\r", false);
            int currentLine = 1;
            
            while ((currentTextTokens.hasMoreTokens()) &&
                (currentLine <= rowsNumber)) {
                String currentToken = currentTextTokens.nextToken();

                // entire line must be broken into more pieces
                while ((currentToken.length() > lineCharsNumber) &&
                        (currentLine <= rowsNumber)) {
                    String newLine = currentToken.substring(0, lineCharsNumber);
                    newString.append(newLine).append('\n');
                    currentLine++;
                    currentToken = currentToken.substring(lineCharsNumber);
                }

                if (currentLine <= rowsNumber) {
                    newString.append(currentToken).append('\n');
                }

                currentLine++;
            }
            
            // Every kept line ends in '\n', so this removes the final one. If no line was
            // produced, for example when rowsNumber is 0, sb keeps the unwrapped text.
            if (newString.length() > 0 && (newString.charAt(newString.length() - 1) == '\n' || newString.charAt(newString.length() - 1) == '\r')) {
                sb = newString.deleteCharAt(newString.length() - 1);
            }
        }

        // Lowercase is checked first. Case conversion uses the formatter's locale, and numerical
        // shaping is applied to the converted text.
        if((flags & TextPatternFormatter.FLAG_TO_LOWER) != 0) {
            return numericalShapeFormat(sb.toString().toLowerCase(locale));
        } else if((flags & TextPatternFormatter.FLAG_TO_UPPER) != 0) {
            return numericalShapeFormat(sb.toString().toUpperCase(locale));
        }
        
        return numericalShapeFormat(sb.toString());
    }

    private String numericalShapeFormat(String text) {
		// Without a numerical shape the text is returned unchanged.
		return numericalShape == null ? text : NumericalManager.shape(text, numericalShape);
	}

	private boolean isLetter(char chr) {
        // A character counts as a letter if Character.isLetter accepts it or it appears in
        // someChars, the default set or the bracketed set from the pattern.
        return Character.isLetter(chr) || someChars.indexOf(chr) != -1;
    }

    private static boolean isDigit(char chr) {
        return Character.isDigit(chr);
    }

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// Parsing returns the source text unchanged and consumes all of it.
		pos.setIndex(source.length());
		return source;
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo,
			FieldPosition pos) {
		// FieldPosition is ignored. The formatted text is appended to the given buffer, or
		// returned in a new buffer when none is passed.
		String res = formatString(obj);
		
		if (toAppendTo != null) {
			toAppendTo.append(res);
			return toAppendTo;
		} else {
			return new StringBuffer(res);
		}
	}
}
