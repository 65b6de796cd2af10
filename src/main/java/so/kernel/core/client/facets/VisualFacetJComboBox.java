package so.kernel.core.client.facets;

import javax.swing.JComboBox;

import so.kernel.core.Data;
import so.kernel.core.VisualFacet;

/**
 * Shows a Data in a combo box of the given items: the data's content is selected, and a selected
 * item is put into the data.
 */
public class VisualFacetJComboBox implements VisualFacet<JComboBox> {
    private final Data data;
    private final JComboBox comboBox;

    @SuppressWarnings("unchecked")
    public VisualFacetJComboBox(Data data, JComboBox comboBox, boolean editable, String[] items) {
        this.data = data;
        this.comboBox = comboBox;
        for (String item : items) {
            comboBox.addItem(item);
        }
        comboBox.setEditable(editable);
        comboBox.setSelectedItem(data.getContent());
        comboBox.addActionListener(e -> data.tryToSetContent(comboBox.getSelectedItem()));
    }

    @Override
    public Data getData() {
        return data;
    }

    @Override
    public JComboBox getComponent() {
        return comboBox;
    }
}
