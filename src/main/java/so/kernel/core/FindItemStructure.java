package so.kernel.core;

import java.awt.Component;
import java.io.Serializable;

/**
 * One item a document finder searches by: its key, its name, and the binding of the field it
 * searches.
 */
public abstract class FindItemStructure implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object key;
    private final String name;
    private final String binding;

    protected FindItemStructure(Object key, String name, String binding) {
        this.key = key;
        this.name = name;
        this.binding = binding;
    }

    /**
     * @return the data type of this item, for its binding
     */
    public FinderDataType getFinderDataType() {
        return createFinderDataType(binding);
    }

    protected abstract FinderDataType createFinderDataType(String binding);

    public abstract VisualFacet<?> createVisualFacet(Component comp);
}
