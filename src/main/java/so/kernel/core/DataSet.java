package so.kernel.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Data that also holds named parts, each itself a Data.
 */
public class DataSet extends Data {
    private static final long serialVersionUID = 1L;

    private LinkedHashMap<String, Data> parts = new LinkedHashMap<String, Data>();

    /**
     * @return the part of that name, or null
     */
    public Data getData(String name) {
        return parts.get(name);
    }

    public void setData(String name, Data data) {
        parts.put(name, data);
    }

    /**
     * Takes over the other's content and parts; the parts held before are dropped.
     */
    public void copyFrom(DataSet src) {
        tryToSetContent(src.getContent());
        parts.clear();
        parts.putAll(src.parts);
    }

    /**
     * A copy whose parts are copies too, so no change made through it reaches this set.
     */
    @Override
    public Object clone() {
        DataSet copy = (DataSet) super.clone();
        copy.parts = new LinkedHashMap<String, Data>();
        for (Map.Entry<String, Data> e : parts.entrySet()) {
            copy.parts.put(e.getKey(), e.getValue() == null ? null : (Data) e.getValue().clone());
        }
        return copy;
    }
}
