package so.kernel.core;

/**
 * A component that shows and edits a Data.
 */
public interface VisualFacet<T> {
    Data getData();

    T getComponent();
}
