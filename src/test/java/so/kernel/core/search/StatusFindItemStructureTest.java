/*
 * Checks StatusFindItemStructure in four ways. The combo box facet it builds lists the given
 * statuses and reports the selected one as its data. A language change on the global Translator
 * retranslates both the list and the content. Its finder data type offers only an equals search
 * over text, and its STATUS_OBJ key keeps equality through serialization. The language test
 * restores English in a finally block because the Translator setting outlives each test.
 */
package so.kernel.core.search;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Locale;

import javax.swing.JComboBox;

import org.junit.BeforeClass;
import org.junit.Test;

import so.i18n.Translator;
import so.kernel.core.FinderDataType;
import so.kernel.core.VisualFacet;

public class StatusFindItemStructureTest {

    /**
     * Runs once for the class, loading the status bundle with English active so the statuses show
     * exactly as given.
     */
    @BeforeClass
    public static void english() {
        Translator.getTranslator().addBundle("status");
        Translator.getTranslator().setLanguage(Locale.ENGLISH);
    }

    @Test
    public void comboFacetShowsTheStatusesAndFeedsTheData() {
        StatusFindItemStructure s = new StatusFindItemStructure(new String[] {"Draft", "Done"});
        // The preset item old is dropped: the facet leaves only the two statuses, with the first
        // one selected.
        JComboBox<?> combo = new JComboBox<Object>(new Object[] {"old"});
        VisualFacet<?> facet = s.createVisualFacet(combo);
        assertSame(combo, facet.getComponent());
        assertEquals(2, combo.getItemCount());
        assertEquals("Draft", combo.getSelectedItem());
        assertEquals("Draft", facet.getData().getContent());
        combo.setSelectedIndex(1);
        assertEquals("Done", facet.getData().getContent());
    }

    @Test
    public void languageChangeTranslatesStatusesItemsAndContent() {
        StatusFindItemStructure s = new StatusFindItemStructure(new String[] {"Draft", "Done", "Other"});
        JComboBox<Object> combo = new JComboBox<Object>();
        VisualFacet<?> facet = s.createVisualFacet(combo);
        // Other has no German text in this test, and the check below expects the very same String
        // object to stay in place after the switch.
        String other = (String) combo.getItemAt(2);
        try {
            Translator.getTranslator().setLanguage(Locale.GERMAN);
            assertEquals("Entwurf", combo.getItemAt(0));
            assertEquals("Fertig", combo.getItemAt(1));
            assertSame(other, combo.getItemAt(2));
            assertEquals(3, combo.getItemCount());
            assertEquals("Entwurf", facet.getData().getContent());
            JComboBox<Object> fresh = new JComboBox<Object>();
            // A facet built while German is active starts with the translated first status as its
            // content.
            assertEquals("Entwurf", s.createVisualFacet(fresh).getData().getContent());
        } finally {
            Translator.getTranslator().setLanguage(Locale.ENGLISH);
        }
        // The combo built earlier still follows the Translator, so switching back returns its
        // items to English.
        assertEquals("Draft", combo.getItemAt(0));
    }

    @Test
    public void statusTypeRules() {
        FinderDataType type = new StatusFindItemStructure(new String[] {"Draft"}).getFinderDataType();
        // Only find option 0 has an SQL template, with {field} and {first} placeholders; any other
        // index, negative included, gives null.
        assertEquals("{field} = '{first}'", type.getSQLStatement(0));
        assertNull(type.getSQLStatement(1));
        assertNull(type.getSQLStatement(-1));
        assertEquals(List.of("equals"), type.getFindOptions());
        assertFalse(type.isEmpty("x"));
        assertTrue(type.isEmpty(""));
        // A list counts as empty content yet is still supported, while an Integer is not supported
        // at all.
        assertTrue(type.isEmpty(List.of("x")));
        assertTrue(type.isSupported(List.of()));
        assertTrue(type.isSupported("x"));
        assertFalse(type.isSupported(1));
        assertTrue(type.createVisualComponent() instanceof JComboBox);
    }

    @Test
    public void statusKeySurvivesSerialization() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(StatusFindItemStructure.STATUS_OBJ);
        }
        Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // Deserialization gives a new instance, so equals and hashCode must rest on the value, not
        // on identity.
        assertNotSame(StatusFindItemStructure.STATUS_OBJ, back);
        assertEquals(StatusFindItemStructure.STATUS_OBJ, back);
        assertEquals(StatusFindItemStructure.STATUS_OBJ.hashCode(), back.hashCode());
    }
}
