/*
 * Builds the widgets for choosing an attribute: a system combo box, a tree of that system's type
 * elements, an attribute list for the current type, a relation check box, an identifier field and
 * a search field. Callers lay these out themselves through the component getters. Choosing a
 * system rebuilds the tree, and selecting a tree node sets the current type and reloads the
 * attribute list. Typing in the search field cycles through attributes whose name or label starts
 * with the text, selecting the owning type and then the attribute. getAttributeKey turns the
 * selection into a key.
 */
package com.valrotra.client.gui.tools;

import com.veltaren.client.gui.tools.AttributeKeyList;
import com.veltaren.client.gui.tools.TypeElementTreeNode;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.webservice.IModelDataProvider;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.model.AttributeElement;
import com.valrotra.datamodel.model.MetaModel;
import com.valrotra.datamodel.model.TypeElement;
import com.valrotra.tools.ResourceLoader;
import com.jidesoft.swing.Searchable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class AttributeChooser {


    private final JComboBox system;
    private final JCheckBox relation;

    private final JTextField identifier;
    private final JTextField attributeQuery;
    private final JTree typeTree;
    private final JScrollPane scroller;
    /**
     * The current system and type name feed getCurrentType and thus the attribute list; they are
     * updated by setTypeList, tree selections and setCurrentType.
     */
    private String currentSystem;
    private String currenType;
    /**
     * Root of the tree shown now, used to find a node path by type name.
     */
    private TypeElementTreeNode elementTreeNode;
    private final AttributeKeyList attributeList;
    private final IModelDataProvider provider;

    public AttributeChooser(String startSystem, IModelDataProvider provider) {
        this.attributeList = new AttributeKeyList(new DefaultAttributeTypeProvider(provider));
        this.provider = provider;
       relation = new JCheckBox("", false);
       system = new JComboBox(provider.getAllModelNames());
        // Set before the listener is added, so this does not trigger setTypeList; the call further
        // down builds the first tree.
        system.setSelectedItem(startSystem);
        system.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setTypeList();
            }
        });
       identifier = new JTextField();
       typeTree = new JTree();
        // The searchable attaches itself to the tree, so no reference is kept.
        new TypeTreeSearchable(typeTree);
       scroller = new JScrollPane(typeTree);
        ComponentFactory.setECSScrollbarUI(scroller);
        setTypeList();

       attributeQuery = new JTextField();
        // Runs on every key release; releasing a key with unchanged text, such as an arrow key,
        // steps to the next match.
        attributeQuery.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                performAttributeInModelSearch();
            }
        });

        scroller.setPreferredSize(new Dimension(300, 200));

        typeTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                // A deselection (such as the one setModel makes) leaves currenType as it is.
                if (!e.isAddedPath()) {
                    return;
                }
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
                TypeElement element = (TypeElement) node.getUserObject();
                currenType = element.getName();
                // Passes the chosen attribute name and relation flag on to the reload; with no
                // attribute chosen, it passes an empty name and clears the relation flag.
                if (attributeList.getSelectedValue() != null) {
                    setAttributeList(attributeList.getSelectedValue().getName(), relation.isSelected());
                } else {
                    setAttributeList("", false);
                }
            }
        });

        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                          boolean sel, boolean expanded, boolean leaf, int row,
                                                          boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
                        hasFocus);
                // Every node in the tree is a TypeElementTreeNode; an icon is loaded only for a
                // non-empty icon name, otherwise the default renderer's icon stays.
                TypeElementTreeNode node = ((TypeElementTreeNode) value);
                setText(node.toString());
                if (node.getTypeElement().getIcon() != null
                        && !node.getTypeElement().getIcon().isEmpty()) {
                    setIcon(ResourceLoader.getInstance().loadImageIcon(node.getTypeElement().getIcon(),
                            typeTree.getFont()));
                }
                return this;
            }
        };
        typeTree.setCellRenderer(renderer);
    }

    private void performAttributeInModelSearch() {
        String query = attributeQuery.getText();
        // Example: typing "na" with matches A.name and B.nameShort sets the index to 0 and picks
        // A.name. Another release with "na" picks B.nameShort. A third moves the index to 2, which
        // is past the end and wraps to 0.
        if (query.equals(lastSearch)) {
            searchIndex++;
        } else {
            lastSearch = query;
            searchIndex = 0;
        }
      MetaModel model = provider.getMetaModel(system.getSelectedItem().toString());
       Collection<? extends TypeElement> allTypeElements = model.getAllTypeElements();
        ArrayList<AttributeType> matching = new ArrayList<>();
        ArrayList<TypeElement> matchingElementTypes = new ArrayList<>();
        for (TypeElement typeElement : allTypeElements) {
            Collection<? extends AttributeElement> attributes = typeElement.getAttributes();
            for (AttributeElement attributeElement : attributes) {
                if (attributeElement.getName().toLowerCase(Locale.ENGLISH)
                        .startsWith(query.toLowerCase(Locale.ENGLISH)) || attributeElement.getLabel().toLowerCase(Locale.ENGLISH)
                        .startsWith(query.toLowerCase(Locale.ENGLISH))) {
                    matching.add(attributeElement.toAttributeType());
                    matchingElementTypes.add(typeElement);
                }
            }
        }
        // With no match, the search state is already updated but nothing is selected.
        if (matching.isEmpty()) return;

        if (searchIndex >= matching.size()) {
            searchIndex = 0;
        }

        AttributeType matchingType = matching.get(searchIndex);
        TypeElement type = matchingElementTypes.get(searchIndex);

        // Selecting the tree path first fires the selection listener, which reloads the attribute
        // list for that type, so the following setSelectedValue chooses from that type's
        // attributes.
        TreePath path = elementTreeNode.getMatchingNode(type.getName());
        if (path != null) {
            typeTree.setSelectionPath(path);
            typeTree.scrollPathToVisible(path);
        }
        attributeList.setSelectedValue(matchingType, true);
    }

    private void setTypeList() {
        String selectedSystem = system.getSelectedItem().toString();
        MetaModel model = provider.getMetaModel(selectedSystem);
        currentSystem = selectedSystem;
        // A new system resets the current type to its root element.
        currenType = model.getRootElement().getName();
        elementTreeNode = new TypeElementTreeNode(model.getRootElement());
        DefaultTreeModel treeModel = new DefaultTreeModel(elementTreeNode);
        // Replacing the model clears the tree selection, which the selection listener ignores.
        typeTree.setModel(treeModel);
    }

    /**
     * Selection goes through the tree listener, so a found node also becomes the current type; no
     * match leaves everything unchanged.
     */
    public void showType(EntityType columnType) {
        TreePath path = elementTreeNode.getMatchingNode(columnType.getType());
        if (path != null) {
            typeTree.setSelectionPath(path);
            typeTree.scrollPathToVisible(path);
        }
    }

    public void setAttributeList(String attributName, boolean relationAttribute) {
        relation.setSelected(relationAttribute);
        attributeList.setList(getCurrentType(), attributName);
    }

    /**
     * Updates only the stored system and type; the combo box, tree and list are not changed.
     */
    public void setCurrentType(EntityType columnType) {
        currentSystem = columnType.getSystem();
        currenType = columnType.getType();
    }

    public AttributeType getSelectedItem() {
        return attributeList.getSelectedValue();
    }

    public boolean hasType() {
        TreePath selectionPath = typeTree.getSelectionPath();
        if (selectionPath == null) {
            return false;
        }
        TypeElementTreeNode node = (TypeElementTreeNode) selectionPath.getLastPathComponent();
        return node == null ? false : true;
    }

    /**
     * Requires a selected node (see hasType). Unlike getCurrentType, this reads the tree selection
     * rather than the stored type.
     */
    public EntityType getType() {
        TypeElementTreeNode node = (TypeElementTreeNode) typeTree.getSelectionPath().getLastPathComponent();
        return EntityType.getInstance(currentSystem, node.getTypeElement().getName());
    }

    public EntityType getCurrentType() {
        return EntityType.getInstance(currentSystem, currenType);
    }

    private String getSystem() {
        return system.getSelectedItem().toString();
    }

    public JComponent getSystemComponent() {
        return system;
    }

    public JComponent getQueryAttributeInModelComponent() {
        return attributeQuery;
    }

    public JComponent getTreeScrollerComponent() {
        return scroller;
    }

    public JComponent getAttributeComponent() {
        return attributeList.getComponent();
    }

    public JTextField getIdentifierComonent() {
        return identifier;
    }

    private String getIdentifier() {
        // An empty identifier becomes null, so the key is built without one.
        String text = identifier.getText();
        if (text == null) {
            return null;
        }
        if (text.isEmpty()){
            return null;
        }
        return text;
    }

    public AttributeKey getAttributeKey() {
        AttributeType key = getSelectedItem();
        // Relation attributes get a "rel." prefix, so attribute owner with the box checked gives
        // rel.owner. Requires a selected attribute.
        String keyname = isRelationAttribute() ? "rel." : "";
        keyname = keyname + key.getName();
        return AttributeKey.getInstance(keyname, getSystem(), getIdentifier());
    }

    private boolean isRelationAttribute() {
        return relation.isSelected();
    }

    public JComponent getRelationComponent() {
        return relation;
    }

    /**
     * Search state: the last query and which of its matches is selected.
     */
    private String lastSearch = "";
    private int searchIndex = 0;

    /**
     * Feeds Jide's tree search a flat list of every type element of the selected system, rather
     * than the tree rows, and selects found elements through the tree's node lookup.
     */
    class TypeTreeSearchable extends Searchable {

        /**
         * This class's own cache key for the list below, separate from the outer currentSystem.
         */
        private String currentSystem;
        private List<TypeElement> currentTypeList;

        public TypeTreeSearchable(JComponent jComponent) {
            super(jComponent);
        }

        @Override
        protected int getSelectedIndex() {
            TreePath selectionPath = typeTree.getSelectionPath();
            if (selectionPath == null) {
                return -1;
            }
            TypeElementTreeNode type = (TypeElementTreeNode) selectionPath
                    .getLastPathComponent();
            List<TypeElement> l = getTypeList();
            for (int i = 0; i < l.size(); i++) {
                TypeElement o = l.get(i);
                if (o.equals(type.getTypeElement())) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        protected void setSelectedIndex(int i, boolean b) {
            TypeElement type = (TypeElement) getElementAt(i);
            TreePath path = elementTreeNode.getMatchingNode(type.getName());
            // Expands, selects and scrolls to the node matched by the element's name.
            typeTree.expandPath(path);
            typeTree.setSelectionPath(path);
            typeTree.scrollPathToVisible(path);
        }

        @Override
        protected int getElementCount() {
            List<TypeElement> l = getTypeList();
            return l.size();
        }

        private List<TypeElement> getTypeList() {
            String system = AttributeChooser.this.system.getSelectedItem().toString();
            // Rebuilds the list only when the combo box system has changed since the last call.
            if (!Objects.equals(system, currentSystem)) {
                currentSystem = system;
                currentTypeList = new ArrayList<>(provider.getMetaModel(system).getAllTypeElements());
            }
            return currentTypeList;
        }

        @Override
        protected Object getElementAt(int i) {
            return getTypeList().get(i);
        }

        @Override
        protected String convertElementToString(Object object) {
            TypeElement element = (TypeElement) object;
            return TypeElementTreeNode.convertToString(element);
        }
    }
}
