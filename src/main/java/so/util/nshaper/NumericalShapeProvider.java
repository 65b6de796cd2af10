package so.util.nshaper;

/**
 * Something that shapes the digits it shows by a NumericalShape.
 */
public interface NumericalShapeProvider {
    NumericalShape getNumericalShape();
}
