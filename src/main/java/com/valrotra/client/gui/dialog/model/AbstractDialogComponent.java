package com.valrotra.client.gui.dialog.model;

import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abstract class for common functionality:
 * <ul>
 * <li>getParameter methods with default values</li>
 * <li>Dynamic Component Handling</li>
 * </ul>
 */
public abstract class AbstractDialogComponent implements IDialogComponent {
	/**
	 * The dynamic component handler.
	 */
	protected DynamicComponentHandler dynamicHandler;

	/**
	 * Parameters set on this component; these take precedence over fieldDefaultParameter. A
	 * ConcurrentHashMap rejects null keys and values.
	 */
	protected Map<String, Object> parameter = new ConcurrentHashMap<String, Object>();

	protected boolean hasOwnNode = true;

	protected Map<String, Object> fieldDefaultParameter = new HashMap<String, Object>();

	public void setFieldDefaultParameter(Map<String, Object> defaultParameter) {
		// The map is kept by reference rather than copied; later changes by the caller are visible
		// to lookups.
		this.fieldDefaultParameter = defaultParameter;
	}

	/**
	 * Save the parameter map in the store
	 * 
	 * @param node
	 *            - node where to store the parameters
	 */
	protected void storeParameters(CfgNode node) {
		Iterator<String> it = parameter.keySet().iterator();
		while (it.hasNext()) {
			String name = it.next();
			// This marker key is never persisted.
			if ("_interactively_added_".equals(name)) {
				continue;
			}
			CfgNode parameterNode = new ListNode("parameter");
			parameterNode.setAttribute("name", name);
			Object paramValue = parameter.get(name);
			if (paramValue instanceof CfgNode) {
				// Structured parameters are stored as a copy of their own node. The "parameter"
				// list node built above is discarded for them.
				node.addChild(((CfgNode) paramValue).copy(null));
				continue;
			}
			// Values are written as strings, so non-node objects come back as Strings after
			// loadParameters.
			parameterNode.setAttribute("value", paramValue.toString());
			node.addChild(parameterNode);
		}
	}

	/**
	 * Load the parameter map into the parameter map
	 * 
	 * @param node
	 *            - node from where to load the parameter map
	 */
	protected void loadParameters(CfgNode node) {
		// Components without their own configuration node skip loading, so they keep only
		// parameters set directly.
		if (!hasOwnNode) {
			return;
		}
		CfgNode[] parameterNodes = node.getChildren("parameter");
		for (CfgNode child : parameterNodes) {
			if (child.hasAttribute("value")) {
				// An entry with a value attribute is loaded as a string. Without one, the whole
				// node is kept, e.g. for "dynamic".
				setParameter(child.getAttribute("name"), child.getAttribute("value"));
			} else {
				setParameter(child.getAttribute("name"), child);
			}
		}
	}

	public String getParameter(String name, String defaultValue) {
		if (parameter.containsKey(name)) {
			return parameter.get(name).toString();
		}
		if (fieldDefaultParameter.containsKey(name)) {
			return fieldDefaultParameter.get(name).toString();
		}
		return defaultValue;
	}

	public Object getParameterObject(String name) {
		if (parameter.containsKey(name)) {
			return parameter.get(name);
		}
		if (fieldDefaultParameter.containsKey(name)) {
			return fieldDefaultParameter.get(name);
		}
		return null;
	}

	public CfgNode getParameter(String name) {
		if (parameter.containsKey(name)) {
			// Casts unchecked; a parameter that was loaded as a string value throws
			// ClassCastException here.
			return (CfgNode) parameter.get(name);
		}
		if (fieldDefaultParameter.containsKey(name)) {
			return (CfgNode) fieldDefaultParameter.get(name);
		}
		return null;
	}

	public void setParameter(String name, Object value) {
		parameter.put(name, value);
	}

	public boolean hasParameter(String name) {
		return parameter.containsKey(name) || fieldDefaultParameter.containsKey(name);
	}

	/**
	 * Return the boolean parameter if set or the default otherwise.
	 * 
	 * @param parameterName
	 *            - name of the parameter
	 * @param defaultValue
	 *            - default value, if the parameter is not set
	 * @return the found parameter or if not set the default
	 */
	public boolean getBooleanParameter(String parameterName, boolean defaultValue) {
		// Any value other than "true" (ignoring case) reads as false rather than falling back to
		// the default.
		return Boolean.valueOf(getParameter(parameterName, Boolean.toString(defaultValue)));
	}

	/**
	 * Return the int parameter if set or the default otherwise.
	 * 
	 * @param parameterName
	 *            - name of the parameter
	 * @param defaultValue
	 *            - default value, if the parameter is not set
	 * @return the found parameter or if not set the default
	 */
	public int getIntParameter(String parameterName, int defaultValue) {
		// A non-numeric stored value throws NumberFormatException; the default applies only when
		// the name is absent.
		return Integer.valueOf(getParameter(parameterName, Integer.toString(defaultValue)));
	}

	/**
	 * Initializes the component's property object from the current component state.
	 */
	protected abstract void init(ComponentProperties cpy);

	/**
	 * Updates the UI based on the new properties. Callee will guarantee that init() has been invoked before.
	 */
	protected abstract void update(ComponentProperties current, IComponentProperties newProps);

	// --------------------------------------------------------------------------

	/**
	 * Returns a properties object listing all currently supported properties along with their values.
	 */
	protected ComponentProperties getCurrentProperties() {
		ComponentProperties properties = new ComponentProperties();
		init(properties);
		return properties;
	}

	/**
	 * @see com.valrotra.client.gui.dialog.model.ICPPropertyOwner#getProperties()
	 */
	@Override
	public IComponentProperties getProperties() {
		return getCurrentProperties();
	}

	/**
	 * @see com.valrotra.client.gui.dialog.model.ICPPropertyOwner#setProperties(com.valrotra.client.gui.dialog.model.IComponentProperties)
	 */
	@Override
	public void setProperties(IComponentProperties properties) {
		ComponentProperties current = getCurrentProperties();

		// Only properties already reported by init may be set. An unknown property fails before
		// update runs, so update always sees an initialized current state.
		if (!current.isSuperset(properties)) {
			throw new IllegalStateException("Unable to set properties which are no subset of " + current);
		}
		update(current, properties);
	}

	// --------------------------------------------------------------------------

	/**
	 * Loads the dynamic handler.
	 */
	protected void loadDynamicHandler() {
		// A dynamic handler exists only when a "dynamic" node parameter is present. Otherwise the
		// condition methods below do nothing.
		CfgNode dynamicNode = getParameter("dynamic");
		if (dynamicNode != null) {
			dynamicHandler = new DynamicComponentHandler();
			dynamicHandler.load(this, dynamicNode);
		}
	}

	/**
	 * @see com.valrotra.client.gui.dialog.model.ICPDynamicComponent#collectConditions(java.util.Collection)
	 */
	@Override
	public void collectConditions(Collection<DialogCondition> conditions) {
		if (dynamicHandler == null) {
			return;
		}

		DialogCondition[] c = dynamicHandler.getConditions();
		conditions.addAll(Arrays.asList(c));
	}


	/**
	 * @see com.valrotra.client.gui.dialog.model.ICPDynamicComponent#conditionChanged(com.valrotra.client.gui.dialog.model.ConditionChangeEvent)
	 */
	@Override
	public void conditionChanged(ConditionChangeEvent event) {
		if (dynamicHandler != null) {
			dynamicHandler.conditionChanged(this, event);
		}
	}

	/**
	 * @param hasOwnNode
	 *            Set, whether this component has its own xml node.
	 */
	public void setHasOwnNode(boolean hasOwnNode) {
		this.hasOwnNode = hasOwnNode;
	}
}
