package com.valrotra.client.kernel;

import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key to identify commands/exectables.
 */
public final class CommandKey
{
	/** Map with instances. Caching. Avoid to allocating same instances multiple times. */
	private static Map<CommandKey, CommandKey> instances = new ConcurrentHashMap<CommandKey, CommandKey>();
	
	private String commandName;
	private EntityType type; 
	private String perspective = "";

	private int hashCode = 0;
	
	/**
	 * Constructor.
	 */
	private CommandKey(String commandName, String system, String type, String perspective)
	{
		// A null command name is not defaulted here, so it fails at the hash step with a
		// NullPointerException.
		this.commandName = commandName;
		this.type = EntityType.getInstance(system, type);
		
		this.perspective = perspective;
		
		// The hash is computed once at construction because every field it uses is fixed after
		// that; equals compares the same three values.
		hashCode = this.type.hashCode();
		hashCode = 29 * hashCode + this.perspective.hashCode();
		hashCode = 29 * hashCode + this.commandName.hashCode();
	}
	
	/**
	 * Return key. The key is cached inside, every call with same value returns
	 * the same object.
	 * @param node Configuration node
	 * @return Key
	 */
	public static synchronized CommandKey getInstance(CfgNode node)
	{
		return getInstance(node.getAttribute("name"), node.getAttribute("system", ""), node.getAttribute("type", ""), node.getAttribute("perspective", ""));
	}
	
	/**
	 * Return command name.
	 * @return Command name
	 */
	public String getCommandName()
	{
		return commandName;
	}
	
	/**
	 * Return system id.
	 * @return System
	 */
	public String getSystem()
	{
		return type.getSystem();
	}
	
	/**
	 * Return type name.
	 * @return Name
	 */
	public String getTypeName()
	{
		return type.getType();
	}

	/**
	 * Return type.
	 * @return Type
	 */
	public EntityType getType()
	{
		return type;
	}
	
	/**
	 * @return the perspective
	 */
	public String getPerspective()
	{
		return perspective;
	}
	
	
	/** 
	 * Return singleton instance for a key.
	 * @param commandName Command name
	 * @param system System id
	 * @param type Type name
	 * @param perspective Perspective name
	 * @return Found or new created object
	 */
	public static synchronized CommandKey getInstance(String commandName, String system, String type, String perspective)
	{
		// Null system, type and perspective are stored as empty strings, so a null value and an
		// empty value map to the same cached key.
		if(system == null)
			system = "";

		if(type == null)
			type = "";

		if(perspective == null)
			perspective = "";
		
		// A temporary key is built for the lookup. If an equal key is already cached, that cached
		// object is returned and the temporary one is discarded.
		CommandKey tempKey = new CommandKey(commandName, system, type, perspective);
		
		CommandKey instance = instances.get(tempKey);
		if(instance == null)
		{
			instances.put(tempKey, tempKey);
			return tempKey;
		}
		
		return instance;
	}

	/**
	 * Compares command name, type and perspective.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		
		if(o instanceof CommandKey)
		{
			CommandKey commandKey = (CommandKey)o;
			if(! commandName.equals(commandKey.commandName))
				return false;
			
			if(! type.equals(commandKey.type))
				return false;
			
			if (! perspective.equals(commandKey.perspective))
				return false;
		
			return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return hashCode;
	}
	
	@Override
	public String toString()
	{
		return getCommandName() + "-" + getType() + "-perspective:" + perspective;
	}
	
	public boolean isGlobalCommand()
	{
		// A key is global only when both system and type are empty.
		return "".equals(type.getSystem()) && "".equals(type.getType());
	}
	
	public boolean isAdapterCommand(String adapter)
	{
		return adapter.equals(type.getSystem()) && "".equals(type.getType());
	}
	
	/**
	 * Check if candidate command matches this/current command.
	 * Basically their should be equal otherwise only one level of abstraction is allowed: globalCommand, groupCommand oder typeCommands.
	 * @param commandKey Possible alternative command
	 * @return True if a command matched/fitbest
	 */
	public boolean matchesCommand(CommandKey commandKey)
	{
		if(! commandName.equals(commandKey.getCommandName()))
			return false;
		
		// Global command fits for all
		if(type.getSystem().equals(""))
			return true; 
		
		// System fits for all typeIds in that system
		if(type.getSystem().equals(commandKey.getType().getSystem()) && type.getType().equals(""))
			return true; 
		
		// An empty perspective on this key matches any perspective of the same system and type.
		if(type.getSystem().equals(commandKey.getType().getSystem()) && type.getType().equals(commandKey.getType().getType()) && perspective.equals(""))
			return true; 
		
		if(type.getSystem().equals(commandKey.getType().getSystem()) && type.getType().equals(commandKey.getType().getType()) && perspective.equals(commandKey.getPerspective()))
			return true; 
		
		return false;
	}
}
