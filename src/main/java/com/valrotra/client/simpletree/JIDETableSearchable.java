/*
 * Lets a JIDE Searchable search a JIDETable whose rows are split across two tables: a header
 * TreeTable and a main JTable. Each row becomes an Object[] that holds the header cells and then
 * the main cells. The row count and the selection come only from the header table.
 * headerTableChanged and mainTableChanged must run before searching can work; until both tables
 * are set, lookups return null and selection requests are ignored.
 */
package com.valrotra.client.simpletree;

import com.valrotra.tools.StringUtils;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.swing.Searchable;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.swing.event.SearchableEvent;
import com.jidesoft.swing.event.SearchableListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

public class JIDETableSearchable extends Searchable implements TableModelListener, PropertyChangeListener {

	private static Logger log = Logger.getLogger(JIDETableSearchable.class);
	
	
	private JIDETable jideTable;
	private TreeTable headerTable = null;
	private JTable mainTable = null;
	
	public JIDETableSearchable(JIDETable jideTable) {
		super(jideTable.getContent());
		this.jideTable = jideTable;
	}

	/**
	 * Tears the searchable down in this order: the header-table listeners, the open-key binding on
	 * the content component, the JIDE installation, every searchable listener, the "Searchable"
	 * client property and finally the provider.
	 */
	public void dismiss(KeyStroke key) {
    

    uninstallListeners();
    jideTable.getContent().unregisterKeyboardAction(key);
    SearchableUtils.uninstallSearchable(this);
    // remove all searchable listeners
    SearchableListener[] listeners = getSearchableListeners();
    for (SearchableListener l : listeners) {
        removeSearchableListener(l);
    }
    jideTable.getContent().putClientProperty("Searchable", null);
    setSearchableProvider(null);

}
	
	/**
	 * Extends the superclass cleanup so that the header table and its model also stop notifying
	 * this searchable.
	 */
	@Override
	public void uninstallListeners() {
		super.uninstallListeners();
		uninstallTableListeners();
	}
	
    private void installTableListeners() {
		if(headerTable != null) {
        headerTable.getModel().addTableModelListener(this);
        headerTable.addPropertyChangeListener("model", this);
		}
    }

    private void uninstallTableListeners() {
		if(headerTable != null) {
        headerTable.getModel().removeTableModelListener(this);
        headerTable.removePropertyChangeListener("model", this);
		}
    }

	@Override
	protected void setSelectedIndex(int index, boolean incremental) {
		
		if (headerTable == null || mainTable == null) {
            return;
        }
        if (index < 0 || index >= headerTable.getRowCount()) {
            return;
        }
        if (!incremental) {
            headerTable.clearSelection();
        }
        // With toggle=true and extend=false, changeSelection flips the row's state, so this check
        // stops an incremental search from deselecting a row that is already selected.
        if (!headerTable.isRowSelected(index)) {
            headerTable.changeSelection(index, 0, true, false);
        }
		
	}

	@Override
	protected int getSelectedIndex() {
        return headerTable != null ? headerTable.getSelectedRow() : -1;
	}

	@Override
	protected Object getElementAt(int index) {
		if (headerTable == null  || mainTable == null) {
            return null;
        }
        if (index < 0 || index >= headerTable.getRowCount()) {
            return null;
        }
        // Columns are numbered across both tables. With 2 header and 3 main columns, total is 5,
        // and i = 3 reads main column 3 - 2 = 1 of the same row.
        int total = getTotalColumnCount();
        int headerCount = headerTable.getColumnCount();
        Object[] elements = new Object[total];
        for (int i = 0; i < total; i++) {
            elements[i] = i < headerCount ? 
            		headerTable.getValueAt(index, i)		 
            		: mainTable.getValueAt(index, i - headerCount);
        }
        return elements;
	}

	@Override
	protected int getElementCount() {
        return headerTable != null ? headerTable.getRowCount() : 0;
	}

    private int getTotalColumnCount() {
        return (headerTable != null ? headerTable.getColumnCount() : 0) + (mainTable != null ? mainTable.getColumnCount() : 0);
    }

	@Override
	protected String convertElementToString(Object object) {
        if (object == null) {
            return "";
        }
        // Whole rows arrive as Object[] and are joined with " | ". For a single cell, newline
        // characters become spaces so the text compares on one line.
        if (object instanceof Object[]) {
        	return StringUtils.getReadableList((Object[]) object, " | ");
        }
        else {
        	return object.toString().replaceAll("\\n", " ");
        }		
	}

	@Override
	public void tableChanged(TableModelEvent e) {
        if (isProcessModelChangeEvent()) {
            tableChanged();
        }
	}
	
	private void tableChanged() {
        hidePopup();
    }
	
    public void headerTableChanged() {
        // Listeners come off the old header table before the field is replaced; otherwise the old
        // table and its model would keep calling this searchable.
        uninstallTableListeners();
        headerTable = jideTable.getHeaderTable();
        installTableListeners();
        tableChanged();
    }

    public void mainTableChanged() {
        // Listeners only ever go on the header table, so this uninstall and reinstall leaves them
        // where they were; the main table is never listened to.
        uninstallTableListeners();
        mainTable = jideTable.getMainTable();
        installTableListeners();
        tableChanged();
    }

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
        if ("model".equals(evt.getPropertyName())) {
            hidePopup();
            // The table-model listener moves from the old model to the new one, so edits to a
            // replaced model no longer reach this searchable.
            if (evt.getOldValue() instanceof TableModel) {
                ((TableModel) evt.getOldValue()).removeTableModelListener(this);
            }
            if (evt.getNewValue() instanceof TableModel) {
                ((TableModel) evt.getNewValue()).addTableModelListener(this);
            }
            // model changed event
            fireSearchableEvent(new SearchableEvent(this, 3005));
        }
	}
	
    /**
     * Matches cell by cell rather than on the joined row string, so a match cannot span the " | "
     * between two cells. item must be an Object[] built by getElementAt.
     */
    protected boolean compare(Object item, String middleText) {
        Object[] values = (Object[]) item;
        for (Object value : values) {
            String valueAsString = convertElementToString(value);
            // When the search is not case sensitive, each cell is lowercased with the English
            // locale and then passed to the superclass string compare; the first matching cell
            // ends the loop.
            if (valueAsString != null && compare(isCaseSensitive() ? valueAsString : valueAsString.toLowerCase(Locale.ENGLISH), middleText)) {
                return true;
            }
        }

        return false;
    }
}
