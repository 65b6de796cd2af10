package so.kernel.core;

import java.awt.Component;
import java.util.List;

/**
 * The kind of value a finder item searches by: its options, SQL and the component to edit it.
 */
public abstract class FinderDataType {
    public abstract List<String> getFindOptions();

    public abstract String getVisualFacetClassName();

    /**
     * @return the SQL of the option with {field} and {first} to fill in, or null
     */
    public abstract String getSQLStatement(int option);

    public abstract String getORStatement();

    public abstract Component createVisualComponent();

    public abstract Data createData();

    public abstract boolean isSupported(Object value);

    public abstract Class<?> getValueClass();

    public abstract Object nextValue(Object value);

    public abstract int getDefaultOperation();

    public abstract boolean isEmpty(Object value);
}
