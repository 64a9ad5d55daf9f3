package com.valrotra.client.gui.dialog.grid;

import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Stores a sequence of component or layout names as read from the
 * component configuration.
 */
public class BasicLayoutInfo {
    
	private static Logger log = Logger.getLogger(BasicLayoutInfo.class);

	/**
	 * Records which of the two configuration formats was read, so store() writes the layout back
	 * in the same format.
	 */
	private boolean singleAttribute = true;
	private int count;
    private ArrayList<String> components = new ArrayList<String>();
    private String name, prefix;
    
    /**
     * Creates a basic layout info initialized with the given components that
     * uses the given layout name.
     * 
     * @param components
     * @param name
     */
    public BasicLayoutInfo(String[] components, String name) {
        this.name = name;
        this.components.addAll(Arrays.asList(components));
        // count mirrors components.size() and has to be kept in step by every method that changes
        // the list.
        this.count = components.length;
    }
    
	/**
	 * Creates a basic layout info instance that gets its initial sequence of
	 * components or layouts from the given configuration node.
	 * <p>
	 * The layout info definition may either be specified by a single attribute
	 * <code>name</code> with a comma separated value of the form
	 * <code>"label, field, button"</code>, or by the attribute <code>name</code>
	 * holding the number of elements and one attribute per element named
	 * <code>prefix1</code>, <code>prefix2</code>, ...
	 */
    public BasicLayoutInfo(
            CfgNode node, 
            String name, 
            String prefix) throws CfgException {
        this.name = name;
        this.prefix = prefix;
        try {
            String value = node.getAttribute(name);
            try {
                // A numeric value selects the numbered format: "3" reads prefix1 to prefix3; a
                // missing element attribute fails in trim() and is wrapped as CfgException.
                count = Integer.parseInt(value); 
                for (int i = 0; i < count; ++i) {
                    components.add(node.getAttribute(prefix + (i + 1)).trim());
                }
                singleAttribute = false;
            } catch (NumberFormatException e) {
                log.debug("Value for " + name + " is not an int. Using alternative approach.");
                // Non-numeric values are split on commas: "label, field, button" gives three
                // trimmed entries.
                String[] strings = StringUtils.parseString(value, ",");
                for (String string : strings) {
                    components.add(string.trim());
                }
                count = strings.length;
                singleAttribute = true;
            }
        } catch (Exception e) {
            // Any failure, including a missing main attribute, is reported as a CfgException
            // naming the layout.
            throw new CfgException(node, "Error loading layout info for " + name, e);
        }
    }
    
	@Override
	public String toString() {
        return "[#" + count + " ==> " + getLayoutString() + "]";
	}
	
	public String getLayoutString() {
        return StringUtils.getReadableList(components, ", ");
	}
	
	/**
	 * Returns the number of elements in this layout.
	 */
	public int getCount() {
		return count;
	}
	
	/**
	 * Returns the definition of the <em>i</em>th element in this layout, indexed
	 * from 1.
	 */
	public String getComponent(int i) {
		// Indices are 1-based, so getComponent(1) is the first entry; 0 or count+1 throws
		// IndexOutOfBoundsException.
		return components.get(i - 1);
	}
	
    /**
     * Returns a list containing the configured components of this layout.
     */
    public ArrayList<String> getComponents() {
        // The live list is returned, so changes to it bypass count.
        return components;
    }

    /**
     * Stores this layout back into the given configuration by setting
     * or replacing the corresponding attributes.
     * <p>
     * This keeps the original format of the layout info by storing either a
     * single attribute containing a comma separated list or multiple attributes.
     * 
     * @param node  the configuration that receives the new attributes
     */
    public void store(CfgNode node) {
    	if (singleAttribute) {
            node.setAttribute(name, getLayoutString());
    	} else {
            node.setAttribute(name, "" + count);
            for (int i = 1; i <= count; ++i) {
                node.setAttribute(prefix + i, getComponent(i));
            }
    	}
    }
    
    /**
     * Adds the given component or layout name to the end of this layout.
     * 
     * @param name  the name of a component or a layout
     */
    public void add(String name) {
        components.add(name);
        ++count;
    }
    
    /**
     * Inserts the given component or layout name at the given position
     * of this layout, indexed from 1.
     * 
     * @param index  the position to add the given name at
     * @param name  the name of a component or a layout
     */
    public void insert(int index, String name) {
        // A 1-based index: insert(1, x) puts x first and insert(count + 1, x) appends.
        components.add(index - 1, name);
        ++count;
    }
    
}
