/*
 * Describes the search field for document status. It builds a combo-box facet over the status
 * strings and keeps those strings, and each facet's items and value, translated when the language
 * changes. The facet class is loaded by name and built through a (Data, JComboBox, boolean,
 * String[]) constructor; each facet made this way is recorded in a WeakCollection that
 * languageChanged walks. The nested StatusType offers one "equals" option whose SQL template
 * compares the field with the first value. SerializableImpl supplies the marker passed to the
 * superclass; it equals any instance of its own class, so a deserialized copy still matches.
 */
package so.kernel.core.search;

import java.awt.Component;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;

import so.i18n.MultiLinguisticListener;
import so.i18n.Translator;
import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.FindItemStructure;
import so.kernel.core.FinderDataType;
import so.kernel.core.VisualFacet;
import so.util.StringUtil;
import so.util.WeakCollection;

public class StatusFindItemStructure extends FindItemStructure implements MultiLinguisticListener {

    public static final Object STATUS_OBJ = new SerializableImpl();
    private static final long serialVersionUID = 342132064183047224L;
    private String[] statuses;
    private final transient WeakCollection<VisualFacet<?>> facets = new WeakCollection<VisualFacet<?>>();

    public StatusFindItemStructure(String[] statuses) {
        super(STATUS_OBJ, "Document Status", "");//NOI18N
        // The copy keeps later changes to the caller's array from affecting this object;
        // languageChanged rewrites this copy in place.
        this.statuses = statuses != null ? statuses.clone() : null;
        Translator.getTranslator().addMultiLinguisticListener(this);
    }

    @Override
    protected FinderDataType createFinderDataType(final String binding) {
        return new StatusType();
    }

    @Override
    public VisualFacet<?> createVisualFacet(Component comp) {
        // comp must be a JComboBox, and statuses must be non-null and non-empty because its first
        // entry is the initial content.
        final JComboBox comboBox = (JComboBox) comp;
        comboBox.removeAllItems();
        Data d = new DataField();
        d.tryToSetContent(statuses[0]);
        VisualFacet<?> rval = null;
        try {
            Class<? extends VisualFacet<?>> clazz =
                    (Class<? extends VisualFacet<?>>) Class.forName("so.kernel.core.client.facets.VisualFacetJComboBox");//NOI18N
            Class<?>[] parameterTypes = {Data.class, JComboBox.class, boolean.class, String[].class};
            Constructor<? extends VisualFacet<?>> cons = clazz.getConstructor(parameterTypes);
            Object[] initargs = {d, comboBox, Boolean.TRUE, statuses};

            // Any reflection failure is logged, nothing is recorded, and null is returned; for
            // InvocationTargetException the constructor's own exception is logged.
            rval = cons.newInstance(initargs);

            facets.add(rval);

        } catch (ClassNotFoundException ex) {
            Logger.getLogger(StatusFindItemStructure.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchMethodException ex) {
            Logger.getLogger(StatusFindItemStructure.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(StatusFindItemStructure.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(StatusFindItemStructure.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvocationTargetException ex) {
            Logger.getLogger(StatusFindItemStructure.class.getName()).log(Level.SEVERE, null, ex.getTargetException());
        }
        return rval;
    }

    public void languageChanged(Locale newLocale) {
        for (int i = 0; i < statuses.length; i++) {
            statuses[i] = Translator.getTranslator().translateOld(statuses[i]);
        }
        // Entries that come back null are skipped.
        for (int i = 0; i < facets.size(); i++) {
            VisualFacet<?> facet = facets.get(i);
            if (facet == null) {
                continue;
            }

            final Data data = facet.getData();
            final Object content = data.getContent();
            final JComboBox comboBox = (JComboBox) facet.getComponent();

            for (int j = 0; j < comboBox.getItemCount(); j++) {
                final Object itm = comboBox.getItemAt(j);

                if (itm instanceof String) {
                    final Object nItm = Translator.getTranslator().translateOld((String) itm);

                    // Replaces an item only when the translator returned a different object;
                    // inserting before and removing the old one keeps its position, so [A, B]
                    // becomes [A', A, B] and then [A', B].
                    if (nItm != itm) {
                        comboBox.insertItemAt(nItm, j);
                        comboBox.removeItemAt(j + 1);
                    }
                }
            }

            // Retranslating the current value keeps it in line with the renamed items.
            if (content instanceof String) {
                final Object nContent = Translator.getTranslator().translateOld((String) content);
                data.tryToSetContent(nContent);
            }
        }
    }

    private static class StatusType extends FinderDataType {

        /**
         * With one option, index 0 yields the template and every other index yields null.
         */
        private static final List<String> OPTIONS = Collections.unmodifiableList(Arrays.asList("equals"));//NOI18N
        private final String[] SQLStatement = {"{field} = '{first}'"};

        @Override
        public List<String> getFindOptions() {
            return OPTIONS;
        }

        @Override
        public String getVisualFacetClassName() {
            return "so.kernel.core.client.facets.VisualFacetJTextField";//NOI18N
        }

        @Override
        public String getSQLStatement(int option) {
            if (option >= 0 && option < SQLStatement.length) {
                return SQLStatement[option];
            } else {
                return null;
            }
        }

        @Override
        public String getORStatement() {
            return "{field} = '{first}'";//NOI18N
        }

        @Override
        public Component createVisualComponent() {
            return new JComboBox<String>();
        }

        @Override
        public Data createData() {
            return new DataField();
        }

        @Override
        public boolean isSupported(Object value) {
            // Lists are accepted here, but isEmpty treats any value that is not a non-empty
            // String, a List included, as empty.
            return value instanceof String || value instanceof List;
        }

        @Override
        public Class<?> getValueClass() {
            return String.class;
        }

        @Override
        public Object nextValue(final Object value) {
            return value;
        }

        @Override
        public int getDefaultOperation() {
            // -1 is returned as the default operation; it is not a valid index for
            // getSQLStatement.
            return -1;
        }

        @Override
        public boolean isEmpty(Object value) {
            if (value instanceof String && !StringUtil.isEmptyString((String) value)) {
                return false;
            } else {
                return true;
            }
        }
    }

    private static class SerializableImpl implements Serializable {

        /** Default serial version uid */
        private static final long serialVersionUID = -2416521258698929147L;//NOI18N

        SerializableImpl() {
        }

        @Override
        public int hashCode() {
            // A constant hash keeps all instances hashing alike, which equals requires since it
            // compares only classes.
            return 19088743;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            } else {
                // Requires the exact class, so instances of a subclass are not equal.
                return obj.getClass().equals(this.getClass());
            }
        }
    }
}
