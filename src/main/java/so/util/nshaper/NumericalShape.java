package so.util.nshaper;

import java.awt.font.NumericShaper;
import java.io.Serializable;

/**
 * The digit shapes of one script, written in a pattern as "{NAME}", NAME a constant of
 * NumericShaper.Range.
 */
public class NumericalShape implements Serializable {
    private static final long serialVersionUID = 1L;

    private final NumericShaper.Range range;

    NumericalShape(NumericShaper.Range range) {
        this.range = range;
    }

    NumericShaper.Range getRange() {
        return range;
    }

    /**
     * @return the leading pattern part, e.g. "{ARABIC}"
     */
    public String toPattern() {
        return "{" + range.name() + "}";
    }
}
