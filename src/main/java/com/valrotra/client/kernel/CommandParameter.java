package com.valrotra.client.kernel;

import com.valrotra.client.Application;
import com.valrotra.datamodel.Attribute;
import com.valrotra.tools.configuration.CfgNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Parameter for command execution.
 */
public final class CommandParameter implements Cloneable
{
	private static Logger log = Logger.getLogger(CommandParameter.class);
	
	/** Attributes for a command. */
	private Properties attributes = new Properties();
	private EntitySelection sourceHandles = new EntitySelection(new EntityHandle[0], null);
	private CommandContext additionalParentContext;
	private Command additionalParentCommand;
	private EntityHandle destinationHandle = null;
	private HashMap<String, Object> setFromDialog = null;
	
	public EntitySelection getSelection()
	{
		return sourceHandles;
	}


	/**
	 * Constructor.
	 */
	CommandParameter()
	{
	}

	/**
	 * Return source handle.
	 * @return Source handle
	 */
	public EntityHandle getSourceHandle()
	{
		if(sourceHandles == null)
			return null;
		
		return sourceHandles.getSelection();
	}

	/**
	 * Return source handles.
	 * @return Source handles
	 */
	public EntityHandle[] getSourceHandles()
	{
		if(sourceHandles == null)
			return new EntityHandle[0];
		
		return sourceHandles.getMultiSelection();
	}

	public boolean hasMultipleSourceHandles()
	{
		return sourceHandles.hasMultipleSourceHandles();
	}
	
	/**
	 * Set source handles. If multiple handles are select, the information about all handles 
	 * is put into the parameter object.
	 * @param selection Selected source handles
	 */
	public void setSourceHandles(EntitySelection selection)
	{
		this.sourceHandles = selection;
	}
	
	public EntityHandle getDestinationHandle()
	{
		return destinationHandle;
	}

	public void setDestinationHandle(EntityHandle destinationHandle)
	{
		this.destinationHandle = destinationHandle;
	}

	/**
	 * Set attribute parameter. If value is NULL, no parameter is set.
	 * @param attributeName Name of parameter attribute
	 * @param attributeValue Value of parameter attribute, can be String or non string objects
	 * (only tranformation into String with toString() is used). If attribute value is NULL, nothing is 
	 * done, especially if attribute name is available, the attribute was not set. 
	 */
	public void setParameter(String attributeName, Object attributeValue)
	{
		setParameter(attributeName, attributeValue, false);
	}
	
	/**
	 * Set all paramters on per one. All parameters with the prefix "prefix/" found in the map parameter 
	 * are set. The prefix is cut off.
	 * @param prefix Prefix
	 * @param parameter Parameters
	 */
	public void setNestedParameter(String prefix, Map<?, ?> parameter)
	{
		if(! prefix.endsWith("/"))
			prefix += "/";
		
		for(Object name : parameter.keySet())
		{
			if(name.toString().startsWith(prefix))
				setParameter(name.toString().substring(prefix.length()), parameter.get(name));
		}
	}
	
	void setParameter(String attributeName, Object attributeValue, boolean fromDialog)
	{
		// A null value leaves any existing value in place, but the dialog flag below is still set
		// or cleared for that name.
		if(attributeValue != null)
		{
			attributes.put(attributeName, attributeValue);
		}
		
		// The dialog flag is cleared whenever a non-dialog write is made, so isSetFromDialog
		// reflects only the most recent write.
		if(fromDialog) {
			if(setFromDialog == null) {
				setFromDialog = new HashMap<String, Object>(3); 
			}
			setFromDialog.put(attributeName, Boolean.TRUE);
		} else if(setFromDialog != null) {
			setFromDialog.remove(attributeName);
		}
	}
	
	/**
	 * Set boolean parameter.
	 * @param attributeName Name of parameter attribute
	 * @param attributeValue Value of parameter attribute
	 */
	public void setBooleanParameter(String attributeName, boolean attributeValue)
	{
		// This bypasses setParameter, so any dialog flag for the name is left unchanged.
		attributes.put(attributeName, (attributeValue?"true":"false"));
	}
	
	/**
	 * Return parameter value. If found value starts with 'selected.' following text is used as key 
	 * to look for attribute in entity and return it's value. If key can't be found, NULL is returned.
	 * (i.e. selected.email returns value of attribute email).
	 * @param name Parameter name
	 * @param defaultValue Default value (can be NULL)
	 * @return Parameter value of NULL if parameter not found
	 */
	public String getParameter(String name, String defaultValue)
	{
		// The default is returned unchanged, so a default value that starts with "selected." or
		// "${" is resolved in the same way as a stored value.
		String prop = (String)attributes.getProperty(name, defaultValue);
		if (prop != null && prop.startsWith("selected."))
		{
			String entityKey = prop.substring("selected.".length());
			// The attribute is looked up on the first selected handle. If nothing is selected,
			// NULL is returned.
			if (getSourceHandle() != null && getSourceHandle().getAttributeValue(entityKey) != null)
			{
				return getSourceHandle().getAttributeValue(entityKey).toString();
			}
			else
			{
				return null;
			}
		}
		else if(prop != null && prop.startsWith("${") && prop.endsWith("}"))
		{
			// The whole "${...}" text, braces included, is passed as the session parameter name.
			Object object = Application.instance().getClientSessionData().getSessionParameter(prop, null);
			if (object != null)
			{
				return object.toString();
			}
			else
			{
				return null;
			}
		}
		return prop;
	}

	/**
	 * Return parameter value as boolean. For incorrect values, returns false.
	 * @param name Parameter name
	 * @param defaultValue Default value
	 * @return Parameter value or default value if property not set.
	 */
	public boolean getBooleanParameter(String name, boolean defaultValue)
	{
		// Any value other than "true", ignoring case, gives false; a null result from getParameter
		// also gives false.
		return Boolean.valueOf(getParameter(name, Boolean.toString(defaultValue)));
	}

	/**
	 * Return parameter value as integer. Incorrect values throw a NumberFormatException.
	 * Handles hex-values also.
	 * @param name Parameter name
	 * @param defaultValue Default value
	 * @return Parameter value or default value if property not set.
	 */
	public int getIntegerParameter(String name, int defaultValue)
	{
		// Integer.decode accepts "0x" and "#" hex and a leading 0 as octal, so "010" yields 8.
		String value = getParameter(name, Integer.toString(defaultValue));
		if (value == null)
			return defaultValue;
		return Integer.decode(value);
	}
	
	/**
	 * Return parameter value.
	 * @param name Parameter name
	 * @return Parameter value of NULL if parameter not found
	 */
	public Object getParameter(String name)
	{
		return attributes.get(name);
	}
	
	/**
	 * Return properties with all data.
	 * @return Properties
	 */
	public Properties getParameter()
	{
		return attributes;
	}

	/**
	 * Remove given parameter.
	 * @param name Name of parameter to remove
	 * @return Old value
	 */
	public Object removeParameter(String name)
	{
		return attributes.remove(name);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The attributes and the dialog flags are copied, so changes to the clone do not affect
		// this object. The handles and parent references are shared with the original.
		CommandParameter object = (CommandParameter)super.clone();
		object.attributes = (Properties) attributes.clone();
		object.additionalParentContext = additionalParentContext;
		object.additionalParentCommand = additionalParentCommand;
		if (setFromDialog != null) {
		    object.setFromDialog = (HashMap<String, Object>) setFromDialog.clone();
		}
		return object;
	}

	/**
	 * Return text.
	 * @return Text
	 */
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		String attributeName = ""; 
		String attributeValue = "";
		
		buff.append("CommandParameter(");
		
		Iterator<Object> it = attributes.keySet().iterator();
		while(it.hasNext())
		{
			 Object o = it.next();
			 attributeName = o.toString();
			 attributeValue = ""+ attributes.get(o);
			 if (Attribute.isPasswordAttribute(attributeName))
			 {
				 // Password attribute values are masked so they never reach log output.
				 buff.append(attributeName).append("=***********,");
			 }
			 else
			 {
			 	buff.append(attributeName).append("=").append(attributeValue).append(",");
			 }
		}
		
		return buff.append(")").toString();
	}	

	/**
	 * Add parameter data.
	 * @param node Configuration node
	 */
	public void addParameter(CfgNode node)
	{
		if(node != null)
		{
			CfgNode[] paramNodes = node.getChildren("parameter");
			for(CfgNode paramNode : paramNodes)
			{
				String name = paramNode.getAttribute("name");
				// A parameter without a value attribute stores the node itself. Such entries are
				// not strings, so getParameterNames leaves them out.
				Object value = paramNode;
				if(paramNode.hasAttribute("value"))
					value = paramNode.getAttribute("value");
				
				setParameter(name, value);
			}
		}
	}
	
	boolean isSame(CommandParameter o)
	{
        if (this == o) return true;
        if (o == null) return false;

		CommandParameter commandParameter = (CommandParameter)o;
		// Parent commands and dialog flags are not part of the comparison.
		if (attributes != null ? !attributes.equals(commandParameter.attributes) : commandParameter.attributes != null)
			return false;
		if (destinationHandle != null ? !destinationHandle.equals(commandParameter.destinationHandle) : commandParameter.destinationHandle != null)
			return false;
		if (sourceHandles != null ? !sourceHandles.equals(commandParameter.sourceHandles) : commandParameter.sourceHandles != null)
			return false;
		if (additionalParentContext != null ? !additionalParentContext.equals(commandParameter.additionalParentContext) : commandParameter.additionalParentContext != null)
			return false;

		return true;
	}

	public void setAdditionalParentContext(CommandContext formContext, Command formCommand)
	{
		
		this.additionalParentContext = formContext;
		this.additionalParentCommand = formCommand;
	}
	
	public CommandContext getAdditionalParentContext()
	{
		return additionalParentContext;
	}

	public Command getAdditionalParentCommand()
	{
		return additionalParentCommand;
	}

	/**
	 * @param properties New parameter properties
	 */
	public void setParameters(Properties properties)
	{
		attributes = properties;
	}

	/**
	 * @param parameterName Name of parameter
	 * @return True if the parameter has a value
	 */
	public boolean hasParameter(String parameterName)
	{
		
		return attributes.containsKey(parameterName) && attributes.get(parameterName) != null;
	}

	/**
	 * @return Names of all string parameters
	 */
	public String[] getParameterNames()
	{
		Set<String> propertyNames = attributes.stringPropertyNames();
		return propertyNames.toArray(new String[0]);
	}

    /**
     * @param attributeName
     * @return False if value for given attribute was not determined by a dialog
     */
    boolean isSetFromDialog(String attributeName)
    {
        return setFromDialog != null && setFromDialog.containsKey(attributeName);
    }
}
