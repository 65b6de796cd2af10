package so.util.nshaper;

/**
 * A pattern split into its leading numerical shape and the rest.
 */
public class NumericalShapingFragment {
    private final NumericalShape numericalShape;
    private final String trailingPattern;

    NumericalShapingFragment(NumericalShape numericalShape, String trailingPattern) {
        this.numericalShape = numericalShape;
        this.trailingPattern = trailingPattern;
    }

    public NumericalShape getNumericalShape() {
        return numericalShape;
    }

    public String getTrailingPattern() {
        return trailingPattern;
    }
}
