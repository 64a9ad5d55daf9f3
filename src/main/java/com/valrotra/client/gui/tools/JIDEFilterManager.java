/*
 * Keeps the JIDE table filters in use for each tab and browser configuration, plus a newest-first
 * history of distinct filter sets for each browser configuration, capped at maxHistorySize.
 * storeCurrentFilters reads the filters from the model column by column and pairs each position
 * with the visible column at that index. If no filter is set, it clears the tab's entry; otherwise
 * it stores one copy as active and puts another at the front of the history. Two history entries
 * count as the same when getDisplay renders them to equal text. getCurrentFilters and
 * getAvailableFilters read this shared state back.
 */
package com.valrotra.client.gui.tools;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.BrowserKey;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.IWebserviceClient;
import com.valrotra.client.webservice.JsonWebserviceClient;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.filter.Filter;
import com.jidesoft.grid.IFilterableTableModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class JIDEFilterManager {

	private static final Logger log = Logger.getLogger(JIDEFilterManager.class);
	/**
	 * Upper bound on history entries per BrowserKey, enforced right after each insert; a value of
	 * 0 leaves the history empty after every store.
	 */
	private final int maxHistorySize;
	
	/**
	 * @return a key that is unique for each tab or null if it could not be determined
	 */
	public static String getViewKey(IView view) {
		if (view == null) {
			log.warn("getViewKey ::: view is null");
			return null;
		}
		IPerspective perspective = view.getPerspective();
		if (perspective == null) {
			log.warn("getViewKey ::: view has null perspective: " + view.getDescription());
			return null;
		}
		// For example, description "Orders" in perspective "Sales" gives the key "Orders@Sales".
		return view.getDescription() + "@" +  perspective.getPerspectiveName();
	}
	
	
	/**
	 * Joins the filter names with " | " through StringUtils.getReadableList; a null or empty array
	 * gives null, which tells the caller to skip that column.
	 */
	private static String getDisplay(Filter[] filters) {
		if (filters == null || filters.length == 0) {
			return null;
		}
		return StringUtils.getReadableList(filters, " | ", filter -> ((Filter) filter).getName());

	}
	
	public static String getDisplay(BrowserConfig browserConfig, Map<AttributeKey, Filter[]> filters) {
		if (filters == null) {
			return "<none>";
		}
		LinkedList<String> display = new LinkedList<>();
		ColumnConfig[] allColums = browserConfig.getAllColums();
		
		// Sorting by toString makes equal filter maps render identically whatever the HashMap
		// iteration order, so duplicate detection by text works.
		ArrayList<AttributeKey> keys = new ArrayList<>(filters.keySet());
		Collections.sort(keys, new Comparator<AttributeKey>() {
			public int compare(AttributeKey o1, AttributeKey o2) {
				return o1.toString().compareTo(o2.toString());
			}
		});
		for (AttributeKey key : keys) {
			Filter[] value = filters.get(key);
			String filtersDisplay = getDisplay(value);
			if (filtersDisplay == null) {
				continue;
			}
			// The column is found by matching its attribute among all columns, not only the
			// visible ones.
			ColumnConfig columnConfig = allColums[getColumnIndex(allColums, key)];
			String columnDisplay;			
			JsonWebserviceClient client = ServerApi.getClient();
			// The label falls back in order: translated column display, then the translated
			// attribute type description, then the attribute type label fetched from the client.
			columnDisplay = Translations.get(columnConfig.getColumnDisplay(browserConfig, client));
			if (columnDisplay == null || columnDisplay.trim().isEmpty()) {
				columnDisplay = Translations.get(columnConfig.getColumnAttributeType().getDescription());
			}
			if (columnDisplay == null || columnDisplay.trim().isEmpty()) {
				EntityType columnType = null;
				if (columnConfig.hasColumnType()) {
					columnType = columnConfig.getColumnType();
				}
				AttributeType attrType;
				// For relation attributes, the type is resolved on the column type, or else the
				// browser's relation type, using the key's relation part; other keys use the
				// column type or else the browser's entity type.
				if (browserConfig.getRelationType() != null && key.isRelationAttribute()) {
					if (columnType == null) {
						if (browserConfig.getRelationType() == null) {
							throw new CfgRuntimeException("Browserview contains relation attribute " + key + " for type "
									+ browserConfig.getEntityType()
									+ " but has no relationType and relationSystem attributes.");
						} else {
							columnType = browserConfig.getRelationType();
						}
					}
					AttributeKey relationKey = key.getRelationAttribute();
					attrType = ((IWebserviceClient) client).getAttributeType(columnType, relationKey);
				} else {
					if (columnType == null) {
						columnType = browserConfig.getEntityType();
					}
					attrType = ((IWebserviceClient) client).getAttributeType(columnType, key);
				}
				// If every fallback fails, columnDisplay stays null or blank and is still added to
				// the text.
				if (attrType != null) {
					columnDisplay = attrType.getLabel();
				}
			}
			display.add(columnDisplay + ": " + filtersDisplay);
		}
		return StringUtils.getReadableList(display, ", ");
	}
	
	//[view]->[key view entity type]->[filter settings]
	private final Map<String, Map<BrowserKey, Map<AttributeKey, Filter[]>>> globalActiveFilterMap = new LinkedHashMap<>();
	/**
	 * Keyed by BrowserKey alone, so every tab showing the same browser configuration shares one
	 * history list, newest entry first.
	 */
	private final Map<BrowserKey, List<Map<AttributeKey, Filter[]>>> activeFilterHistoryMap = new LinkedHashMap<>();
	
	public JIDEFilterManager(int maxHistorySize) {
		this.maxHistorySize = maxHistorySize;
	}
	
	/**
	 * Creates the tab's map on first access, so callers always get a non-null map to mutate.
	 */
	private Map<BrowserKey, Map<AttributeKey, Filter[]>> getActiveFilterMap(IView view) {
		String viewKey = getViewKey(view);
		if (!globalActiveFilterMap.containsKey(viewKey)) {
			globalActiveFilterMap.put(viewKey, new HashMap<>());
		}
		return globalActiveFilterMap.get(viewKey);
	}
	
	public void clearCurrentFilter(IView view) {
		// Returns early so clearing a tab that never stored filters does not create an entry for
		// it.
		if (!globalActiveFilterMap.containsKey(getViewKey(view))) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("clearCurrentFilter ::: cleared filter ::: " + getViewKey(view));
		}
		getActiveFilterMap(view).clear();
	}
	
	public void storeCurrentFilters(IView view, IFilterableTableModel filterableModel, BrowserConfig browserConfig) {
		int columnCount = filterableModel.getColumnCount();
		ColumnConfig[] visibleColums = browserConfig.getVisibleColums();
		// Filters are matched to columns by position, so the model's column count must equal the
		// number of visible columns.
		if (columnCount != visibleColums.length) {
			throw new IllegalStateException("columnCount != visibleColums.length");
		}
		Map<AttributeKey, Filter[]> activeFilters = getActiveFilters(filterableModel, visibleColums);
		if (activeFilters.isEmpty()) {
			if (log.isDebugEnabled()) {
				log.debug("storeCurrentFilters ::: empty filter ::: " + getViewKey(view));
			}
			// An empty filter set clears the tab's active filters for every browser key; the
			// history is left as it is.
			clearCurrentFilter(view);
			return;
		}
		
		Map<BrowserKey, Map<AttributeKey, Filter[]>> activeFilterMap = getActiveFilterMap(view);
		BrowserKey key = browserConfig.getKey();
		if (log.isDebugEnabled()) {
			log.debug("storeCurrentFilters ::: storing filter ::: " + key + " in " + getViewKey(view) + " ::: " + getDisplay(browserConfig, activeFilters));
		}
		// The active map and the history each get their own copy, so neither shares a map instance
		// with the other.
		activeFilterMap.put(key, new HashMap<>(activeFilters));
		if (!activeFilterHistoryMap.containsKey(key)) {
			activeFilterHistoryMap.put(key, new LinkedList<>());
		}
		
		List<Map<AttributeKey, Filter[]>> activeFiltersHistory = activeFilterHistoryMap.get(key);
		
		//remove an existing entry (same filter) if it exists and move it to the front
		if (removeRedundantFilters(browserConfig, activeFilters, activeFiltersHistory)) {
			if (log.isDebugEnabled()) {
				log.debug("storeCurrentFilters ::: filter moved up in history ::: " + key + " in " + getViewKey(view) + " ::: " + getDisplay(browserConfig, activeFilters));
			}
		}
		
		// Always inserts at index 0, whether or not a duplicate was removed; with history [X, Y,
		// Z], storing Y gives [Y, X, Z], and with maxHistorySize 2 that is trimmed to [Y, X].
		activeFiltersHistory.add(0, new HashMap(activeFilters)); //store a new filter in the front
		//drop entries in the back if history size is exceeded
		while(activeFiltersHistory.size() > maxHistorySize) {
			activeFiltersHistory.remove(activeFiltersHistory.size() - 1);
		}
	}
	
	/**
	 * Position i of the model pairs with visibleColums[i]; columns whose filter array is null or
	 * empty are left out, so an empty result means no filtering.
	 */
	private Map<AttributeKey, Filter[]> getActiveFilters(IFilterableTableModel filterableModel,
			ColumnConfig[] visibleColums) {
		Map<AttributeKey, Filter[]> activeFilters = new HashMap<>();
		for (int i = 0; i<visibleColums.length; i++) {
			ColumnConfig visibleColum = visibleColums[i];
			Filter[] filters = filterableModel.getFilters(i);
			if (filters != null && filters.length > 0) {
				activeFilters.put(visibleColum.getAttribute(), filters);
			}
		}
		return activeFilters;
	}
	
	/**
	 * Search for filter entries in the history whose display text matches the given filters
	 * and remove them from the list.
	 * @param currentFiltersHistory Note that this list gets modified if a match is found.
	 * @return true if a match was found that was not at the front of the history
	 */
	private boolean removeRedundantFilters(BrowserConfig browserConfig, Map<AttributeKey, Filter[]> currentFilters, List<Map<AttributeKey, Filter[]>> currentFiltersHistory) {
		String display = getDisplay(browserConfig, currentFilters);
		LinkedList<Integer> remove = new LinkedList<>();
		for (int i = 0; i<currentFiltersHistory.size(); i++) {
			String currentDisplay = getDisplay(browserConfig, currentFiltersHistory.get(i));
			if (display.equals(currentDisplay)) {
				remove.add(i);
			}			
		}
		for (Integer integer : remove) {
			currentFiltersHistory.remove(integer.intValue());
		}
		// True only when the first match was not already at index 0; a match at the front means
		// the set was already newest, so it did not move up.
		return !remove.isEmpty() && remove.peekFirst() != 0;
	}
	
	/**
	 * Linear search by attribute equality; returns -1 when no column matches.
	 */
	private static int getColumnIndex(ColumnConfig[] columns, AttributeKey key) {
		for (int i = 0; i<columns.length; i++) {
			if (columns[i].getAttribute().equals(key)) {
				return i;
			}
		}
		return -1;
	}
	
	public List<Map<AttributeKey, Filter[]>> getAvailableFilters(IView view, BrowserConfig browserConfig) {
		// Returns null until a non-empty filter set has been stored for this browser key.
		return activeFilterHistoryMap.get(browserConfig.getKey());
	}
	
	/**
	 * @return the active filter or null if no view key can be determined for the view OR there is no active filter registered for the view OR there is no active filter for the view and browserview
	 */
	public Map<AttributeKey, Filter[]> getCurrentFilters(IView view, BrowserConfig browserConfig) {
		String viewKey = getViewKey(view);
		if (viewKey == null) {
			return null;
		}
		// Checking first keeps this read from creating an empty map for the tab.
		if (!globalActiveFilterMap.containsKey(viewKey)) {
			return null;
		}
		return getActiveFilterMap(view).get(browserConfig.getKey());
	}
	
}
