/*
 * Modal dialog that lets the user pick an entity system, an attribute of that system, and optional
 * identifier and form texts, then reports the choice as an AttributeKey to a Listener. Changing
 * the combo box reloads the attribute list for the chosen system. OK refuses to close until an
 * attribute is selected, and both buttons dispose the dialog after calling the listener.
 * setAttributeTypes can swap the attribute source after construction.
 */
package com.valrotra.client.gui.tools;

import com.veltaren.client.gui.tools.AttributeKeyList;
import com.valrotra.client.gui.dialog.HistoryJText;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.translator.Translations;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class AddAttributeDialog extends JDialog {

    AttributeKeyList attributeList;
    JComboBox<EntityType> systemComboBox = new JComboBox<>();

    /**
     * Free-text inputs whose texts become the identifier and form parts of the key built on OK.
     */
    HistoryJText form = new HistoryJText(AttributeKey.getInstance("CORE", "FORM"), 5, "", "");
    HistoryJText identifier = new HistoryJText(AttributeKey.getInstance("CORE", "IDENTIFIER"), 5, "", "");
    
    Listener listener;
    private final JPanel contentPanel;

    public AddAttributeDialog(List<EntityType> systems, Listener l, AttributeTypeProvider provider) {
       contentPanel = initContentPanel(systems, l, provider);
       getContentPane().add(contentPanel, BorderLayout.CENTER);
        // Packs to get the natural height, then forces a 600 pixel width while keeping that
        // height.
        pack();
        setSize(600, (int) getSize().getHeight());
        setModal(true);
    }

    private JPanel initContentPanel(List<EntityType> systems, Listener l, AttributeTypeProvider provider) {
        listener = l;

        attributeList =  new AttributeKeyList(provider);
        FormLayout layout = new FormLayout("p, 3dlu, fill:d:grow, 3dlu", "");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);

        EntityType[] systemArray = systems.toArray(new EntityType[0]);
        systemComboBox.setModel(new DefaultComboBoxModel<EntityType>(systemArray));
        // Each selection change reloads the attribute list for the newly chosen system; the
        // explicit call below fills it for the initial selection.
        systemComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                    attributeList.setList((EntityType) systemComboBox.getSelectedItem(), null);
            }
        });
        // init it
        attributeList.setList((EntityType) systemComboBox.getSelectedItem(), null);

        builder.appendSeparator(Translations.get("browserconfig.editcolumn.header"));
        builder.append(Translations.get("browserconfig.editcolumn.system"), systemComboBox);
        builder.append(Translations.get("browserconfig.editcolumn.attribut"), attributeList.getComponent());
        builder.append(Translations.get("browserconfig.editcolumn.identifier"), identifier);
       builder.append(Translations.get("browserconfig.editcolumn.form"), form);

        JPanel mainPanel = new JPanel(new BorderLayout());
       JPanel built = builder.getPanel();
        built.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        mainPanel.add(built, BorderLayout.CENTER);
        mainPanel.add(createButtonPanel(), BorderLayout.SOUTH);
        return mainPanel;
    }
    
    public JPanel getContentPanel() {
       return contentPanel;
    }

    JPanel createButtonPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel panel2 = new JPanel();
        panel.add(panel2, BorderLayout.CENTER);

        ButtonBarBuilder builder = new ButtonBarBuilder(panel2);
        builder.addGlue();

        JButton okbutton = new JButton(new AbstractAction(Translations.get("OK")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Without a selected attribute, a message is shown and the dialog stays open; the
                // listener is not called.
                if (attributeList.getSelectedValue() == null) {
                    JOptionPane.showMessageDialog(attributeList.getComponent(), Translations
                            .get("browserconfig.editcolumn.please_select_attribute"));
                    return;
                }
                // The key combines the attribute name, the system of the selected entity type, and
                // the identifier and form texts as typed, which may be empty strings.
                AttributeKey key = AttributeKey.getInstance(attributeList.getSelectedValue().getName(),
                       ((EntityType)systemComboBox.getSelectedItem()).getSystem(), identifier.getText(), form
                                .getText());
                listener.ok(key,attributeList.getSelectedValue());
                dispose();
            }
        });
        JButton cancelButton = new JButton(new AbstractAction(Translations.get("Cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel notifies the listener and closes; no key is built.
                listener.cancel();
                dispose();
            }
        });

        builder.addGridded(okbutton);
        builder.addUnrelatedGap();
        builder.addGridded(cancelButton);
        builder.addGlue();

        panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 3, 1));
        return panel;
    }

    /**
     * Callback for the dialog's result: ok receives the built key and the selected attribute type,
     * and cancel is called when the Cancel button is pressed.
     */
    public interface Listener {
        void ok(AttributeKey key, AttributeType value);

        void cancel();
    }

    /**
     * Replaces the list's provider with one backed by the given map, reloads the list for the
     * current system, and reapplies the 600 pixel width.
     */
    public void setAttributeTypes(Map<AttributeKey, AttributeType> attributeKeyToTypeMap) {
        attributeList.setAttributeProvider(new DialogAttributeProvider(attributeKeyToTypeMap));
        attributeList.setList((EntityType) systemComboBox.getSelectedItem(), null);
        setSize(600, (int) getSize().getHeight());
        invalidate();
        repaint();
    }
    
    /**
     * Serves attribute types from a fixed map keyed by AttributeKey.
     */
    static class DialogAttributeProvider implements AttributeTypeProvider {
        Map<AttributeKey, AttributeType> map;

        public DialogAttributeProvider(Map<AttributeKey, AttributeType> types) {
            map = types;
        }

        @Override
        public AttributeType[] getTypes(EntityType type) {
            // Collects the values of every key whose system equals the requested entity type's
            // system; the entity type's own type name is not considered. For example, keys for
            // systems A, B, A yield the two A types, in the map's iteration order.
            Iterator<AttributeKey> it = map.keySet().iterator();
            ArrayList<AttributeType> types = new ArrayList<AttributeType>();
            while (it.hasNext()) {
                AttributeKey attributeKey = it.next();
                if (attributeKey.getSystem().equals(type.getSystem())) {
                    types.add(map.get(attributeKey));
                }
            }
            return types.toArray(new AttributeType[0]);
        }

    }
}
