package so.kernel.core;

/**
 * A Data holding one value.
 */
public class DataField extends Data {
    private static final long serialVersionUID = 1L;
}
