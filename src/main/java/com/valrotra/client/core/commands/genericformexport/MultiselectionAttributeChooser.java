/*
 * Builds the Swing parts of a type picker: a combo box of model names, a tree of the selected
 * model's type hierarchy, and a relation checkbox that the class only exposes. Changing the combo
 * rebuilds the tree through setTypeList, and a tree selection listener keeps currenType up to
 * date. TypeTreeSearchable adds type-ahead search over a flat list of all type elements of the
 * selected model and maps each hit back to a tree path through TypeElementTreeNode. Callers lay
 * out the returned components and read the choice through getType, getSelectedTypes or
 * getCurrentType.
 */
package com.valrotra.client.core.commands.genericformexport;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.webservice.IModelDataProvider;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.model.MetaModel;
import com.valrotra.datamodel.model.TypeElement;
import com.valrotra.tools.ResourceLoader;
import com.jidesoft.swing.Searchable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.PatternSyntaxException;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
* Provides a combo box with metamodels to choose from,
* a tree containing the types of the chosen metamodel, and a checkbox whether the type should
* include relation elements.
*/
public class MultiselectionAttributeChooser
{
	/**
	 * The selected model name in this combo decides which metamodel the tree and the searchable
	 * use.
	 */
	private JComboBox system;
	private JCheckBox relation;
	private JTree typeTree;
	private JScrollPane scroller;
	
	/**
	 * currentSystem and currenType are set by setTypeList, by a tree selection or by
	 * setCurrentType. getCurrentType reads both fields, while getType and getSelectedTypes read
	 * only currentSystem.
	 */
	private String currentSystem;
	private String currenType;
	
	/**
	 * Root of the current tree. It is replaced on every setTypeList, and showType and the
	 * searchable look up paths from it.
	 */
	private TypeElementTreeNode elementTreeNode;
	
	private IModelDataProvider provider;
	
	public MultiselectionAttributeChooser(String startSystem, IModelDataProvider provider)
	{
		this.provider = provider;
		this.relation = new JCheckBox("", false);
		this.system = new JComboBox(provider.getAllModelNames());
		// If startSystem is not among the model names, the combo keeps its first item. This runs
		// before the listener is added, so it does not trigger setTypeList.
		system.setSelectedItem(startSystem);
		this.system.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				setTypeList();
			}
		});
		this.typeTree = new JTree();
		// Constructing the searchable installs it on the tree, so no reference to it needs to be
		// kept.
		new TypeTreeSearchable(typeTree);
		this.scroller = new JScrollPane(typeTree);
        ComponentFactory.setECSScrollbarUI(scroller);
		// This needs typeTree to exist. It runs before the selection listener is added, so the
		// first model is built without that listener.
		setTypeList();
		this.scroller.setPreferredSize(new Dimension(300,200));
        typeTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e) 
            {
                // A deselection (such as the one setModel makes) leaves currenType as it is.
                if (!e.isAddedPath())
                {
                    return;
                }
                // The casts rely on every node being a TypeElementTreeNode that wraps a
                // TypeElement.
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
                TypeElement element = (TypeElement) node.getUserObject();
                currenType = element.getName();
            }
        });
        // Cell text comes from the node's toString, giving "display (name)". An icon is loaded at
        // the application's default font icon size only for a non-empty icon name; otherwise the
        // default renderer's icon stays.
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer()
			{
            	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,boolean leaf, int row, boolean hasFocus) 
                {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                TypeElementTreeNode node = (TypeElementTreeNode) value;
            	setText(node.toString());
                if ((node.getTypeElement().getIcon() != null) && !node.getTypeElement().getIcon().isEmpty()) {
                    setIcon(ResourceLoader.getInstance().loadImageIcon(
                                        node.getTypeElement().getIcon(),
                                        Application.instance().getDefaultFontIconSize())
                    );
                }
                
                return this;
            }
        };
	    typeTree.setCellRenderer(renderer);
	}
	
	/**
	 * Reloads the metamodel of the combo's selected system, resets currenType to that model's root
	 * type and swaps in a new tree model. For example, picking another system makes getCurrentType
	 * return that system's root type until a tree node is selected.
	 */
	private void setTypeList()
	{
		String system = this.system.getSelectedItem().toString();
		MetaModel model = provider.getMetaModel(system);
		currentSystem = system;
		currenType = model.getRootElement().getName();
		
		elementTreeNode = new TypeElementTreeNode(model.getRootElement());
		DefaultTreeModel treeModel = new DefaultTreeModel(elementTreeNode);
		this.typeTree.setModel(treeModel);		
	}
	
	/** highlight the given type in the tree */
	public void showType(EntityType columnType)
	{
		// Matches by exact type name only, without comparing columnType's system. A type missing
		// from the tree leaves the selection unchanged.
		TreePath path = this.elementTreeNode.getMatchingNode(columnType.getType());
		if (path != null) {
			typeTree.setSelectionPath(path);
			this.typeTree.scrollPathToVisible(path);
		}
	}
    
	/** set the current type */
	public void setCurrentType(EntityType columnType)
	{
		// Only the fields change. The tree selection and the combo stay as they are, so getType
		// can report a different type than getCurrentType.
		this.currentSystem = columnType.getSystem();
		this.currenType = columnType.getType();
	}
	
	/** is a type selected? */
	public boolean hasType()
	{
        TreePath path = typeTree.getSelectionPath();
        if (path == null) {
            return false;
        }
        // Returns true whenever any path is selected.
        TypeElementTreeNode node = (TypeElementTreeNode) path.getLastPathComponent();
        return node != null;
	}
	
	/** returns the selected type in the tree */
	public EntityType getType()
	{
		// Call only after hasType returns true, because the selection path is read without a null
		// check.
		TypeElementTreeNode node = (TypeElementTreeNode) typeTree.getSelectionPath().getLastPathComponent();
		return EntityType.getInstance(currentSystem, node.getTypeElement().getName());
	}
    
	/** returns the current type */
	public EntityType getCurrentType()
	{
		return EntityType.getInstance(currentSystem, currenType);
	}
	
	/** returns the selected types in the tree, null if none is selected */
	public EntityType[] getSelectedTypes()
	{
	    // An empty selection, whether shown by the count or by the paths, gives null. Otherwise
	    // each selected path yields one type in currentSystem, in the order of getSelectionPaths;
	    // two selected nodes give an array of two.
	    if(typeTree.getSelectionCount() < 1) {
	        return null;
	    }
	    
	    int i = typeTree.getSelectionPaths().length;
	    if(i < 1) {
	        return null;
	    }
	    
	    EntityType[] returnMe = new EntityType[i];
	    for(int j=0;j < i; j++) {
	        DefaultMutableTreeNode node = (DefaultMutableTreeNode) typeTree.getSelectionPaths()[j].getLastPathComponent();
	        TypeElement element = (TypeElement) node.getUserObject();
	        returnMe[j] =  EntityType.getInstance(currentSystem, element.getName());
	    }
	    return returnMe;
	}
	
	/** returns the system combo box component */
	public JComponent getSystemComponent()
	{
		return this.system;
	}
	
	/** returns the scroller component */
	public JComponent getTreeScrollerComponent()
	{
		return this.scroller;
	}
	
	/** returns the checkbox component */
	public JComponent getRelationComponent()
	{
		return this.relation;
	}
	
/**
 * Gives the Searchable a flat list of every type element of the selected system. Its indexes refer
 * to that list, not to tree rows.
 */
class TypeTreeSearchable extends Searchable 
{
    /**
     * currentSystem is the cache key for currentTypeList, which is reloaded from the provider only
     * when the combo's system differs from it.
     */
    private String currentSystem;
    private List<TypeElement> currentTypeList;

    public TypeTreeSearchable(JComponent jComponent) {
      super(jComponent);
    }
    
    protected int getSelectedIndex()
    {
    	// Finds the selected node's element in the flat list by linear search. It returns -1 when
    	// nothing is selected or when the element is not in the list.
    	if (typeTree == null) return -1;
    	if (typeTree.getSelectionPath() == null) return -1;
    	TypeElementTreeNode type = (TypeElementTreeNode) typeTree.getSelectionPath().getLastPathComponent();
    	if (type == null) return -1;
    	List<TypeElement> l = getTypeList();
    	for (int i = 0; i < l.size(); i++) {
    		TypeElement o = l.get(i);
    		if (o.equals(type.getTypeElement())) {
    			return i;
    		}
    	}
        return -1;
    }

    /**
     * The boolean argument is not used. The path is found by exact name under elementTreeNode,
     * then expanded, selected and scrolled into view.
     */
    protected void setSelectedIndex(int i, boolean b)
    {
    	TypeElement type = getElementAt(i);
    	TreePath path = elementTreeNode.getMatchingNode(type.getName());
        typeTree.expandPath(path);
        typeTree.setSelectionPath(path);
        typeTree.scrollPathToVisible(path);
    }
    
    protected int getElementCount() 
    {
    	List<TypeElement> l = getTypeList();
    	return l.size();
    }
    
    private List<TypeElement> getTypeList() 
    {
    	String system = MultiselectionAttributeChooser.this.system.getSelectedItem().toString();
    	// Objects.equals also covers the first call, when currentSystem is still null.
    	if (!Objects.equals(system, currentSystem)) {
    		currentSystem = system;
    		currentTypeList = new ArrayList<TypeElement>(MultiselectionAttributeChooser.this.provider.getMetaModel(system).getAllTypeElements());
    	}
    	return currentTypeList;
    }
    
    protected TypeElement getElementAt(int i) 
    {
    	return getTypeList().get(i);
    }
    
    /**
     * Search text is the same "display (name)" string that the tree cells show.
     */
    protected String convertElementToString(Object object) 
    {
    	TypeElement element = (TypeElement) object;
    	return convertToString(element);
    }
}
    
	/**
	 * For example, display "Part" and name "part_type" give "Part (part_type)".
	 */
	public String convertToString(TypeElement e)
	{
		return e.getDisplay()+" ("+e.getName()+")"; 
	}
	
	/**
	 * The constructor builds the whole subtree recursively from getSubElements, so the tree
	 * mirrors the model's type hierarchy as it was when setTypeList ran.
	 */
	private class TypeElementTreeNode extends DefaultMutableTreeNode
	{
        public TypeElementTreeNode(TypeElement userObject)
		{
			super(userObject);
			Collection<? extends TypeElement> subtypes = userObject.getSubElements();
			for (TypeElement typeElement : subtypes)
			{
				add(new TypeElementTreeNode(typeElement));
			}
		}
        
        /**
         * Returns the match at a zero-based position in depth-first pre-order, or null. With index
         * 1 and matches at the root and a grandchild, the root counts the index down to 0 and the
         * grandchild is returned.
         */
        public TreePath getMatchingNode(String query, int index) {
        	return getMatchingNode(query, new IndexReference(index));
        }
        
        private TreePath getMatchingNode(String query, IndexReference index) {
        	TypeElement userObject = (TypeElement) getUserObject();
            // Display name is compared case-insensitively. For the type name only the name side is
            // lowercased, so an uppercase query never matches it by prefix. The query is also read
            // as a regular expression; an invalid pattern falls back to the prefix match.
            if ((userObject.getDisplay().toLowerCase(Locale.ENGLISH).startsWith(query.toLowerCase(Locale.ENGLISH))) ||
                (regexMatches(userObject.getDisplay().toLowerCase(Locale.ENGLISH), query.toLowerCase(Locale.ENGLISH))) ||
                (userObject.getName().toLowerCase(Locale.ENGLISH).startsWith(query)) ||
                (regexMatches(userObject.getName().toLowerCase(Locale.ENGLISH), query))) 
            {
                // A match while the index is still above 0 counts down instead of returning, so
                // earlier matches are skipped.
                if (index.getIndex() <= 0) {
            		return new TreePath(getPath());
            	}
            	index.found();
            }
            // Children are searched in order with the same shared counter, so matches in one
            // subtree lower the count for the subtrees after it.
            for (int i = 0; i < getChildCount(); i++) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) getChildAt(i);
                TreePath result = ((TypeElementTreeNode) node).getMatchingNode(query, index);
                if (result != null) {
                    return result;
                }
            }
            return null;
        }
        
        /**
         * String.matches must match the whole text, so a partial pattern such as "par" matches
         * only through the prefix tests.
         */
        private boolean regexMatches(String text, String regex) {
            try {
                return text.matches(regex);
            } catch (PatternSyntaxException e) {
                return false;
            }
        }
        
        /**
         * Uses an exact, case-sensitive name match in depth-first pre-order and returns the first
         * hit or null.
         */
        public TreePath getMatchingNode(String typeName) {
            TypeElement userObject = (TypeElement) getUserObject();
            if (userObject.getName().equals(typeName)) {
            	return new TreePath(getPath());
            }
            for (int i = 0; i < getChildCount(); i++) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) getChildAt(i);
                TreePath result = ((TypeElementTreeNode) node).getMatchingNode(typeName);
                if (result != null) {
                    return result;
                }
            }
            return null;
        }
        
		public String toString()
		{
			TypeElement userObject = (TypeElement) getUserObject();
			return convertToString(userObject);
		}
		
        public TypeElement getTypeElement()
        {
            return (TypeElement) getUserObject();
        }
		
    	/**
    	 * A mutable counter shared across the recursion, because a plain int argument could not
    	 * carry decrements back up to sibling subtrees.
    	 */
    	private static class IndexReference {
        	int index;
        	public int getIndex() {
        		return index;
        	}
        	
        	public IndexReference(int index) {
        		this.index = index;
        	}
        	
        	public void found() {
        		--index;
        	}
        }
	}
}
