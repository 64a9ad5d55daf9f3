package com.valrotra.client.cmdchooser.tools;

import com.valrotra.client.cmdchooser.structures.CmdChooserHistoryElement;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.ConfigItemObject;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.RootNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This class provides static methods to persist the command history of the command chooser dialog. In
 * addition there is a method to restore it from a string rep. The format of the persisted command history
 * is just a normal CfgTree, that looks like this:
 * <commandhistory>
 *   <historyelement0 elementid="elementid" name="name" clazz="clazz" icon="icon" displayname="displayname" description="description" accesscount="accesscount"/>
 *   <historyelement1 elementid="elementid" name="name" clazz="clazz" icon="icon" displayname="displayname" description="description" accesscount="accesscount"/>
 *   ...
 * </commandhistory>
 * This format could be easily changed if needed, since the format of the command history is not fixed anywhere
 * in the code of the command chooser dialog.
 *
 */
public class CmdChooserHistoryPersistence {
	/**
	 * Persist the command history to the server. If the history list is empty, then null is returned
	 * and no entity is stored.
	 * @param historyList The command history to be persisted.
	 * @return The entity that contains <code>historyList</code>.
	 * @throws CommandException Thrown if there is a problem to store the entity.
	 */
	public static Entity persistCommandHistory(List<? extends CmdChooserHistoryElement> historyList) throws CommandException {
		// With a null or empty list, nothing is sent to the server and null is returned.
		if(historyList == null || historyList.isEmpty())
			return null;
		
		CfgNode rootNode = createRootNode();
		// The position becomes part of the node name, e.g. historyelement0 and historyelement1, so
		// every child has a distinct tag.
		int listPosition = 0;
		Iterator<? extends CmdChooserHistoryElement> iter = historyList.iterator();
		while(iter.hasNext()) {
			CmdChooserHistoryElement currentElement = iter.next();
			CfgNode currentNode = createNode(currentElement, listPosition);
			rootNode.addChild(currentNode);
			listPosition++;
		}
		
		// The history is stored as a single config item of type "CommandHistory";
		// loadCommandHistory reads that same type back.
		String xmlString = CfgTools.toString(rootNode);
		ConfigItemObject item =new ConfigItemObject();
		item.setData(xmlString);
		item.setName("CommandChooserCommandHistory");
		// The original hash is set to an empty string.
		item.setOriginalHash("");
		item.setConfigType("CommandHistory");
		item.setDescription("Command history of the command chooser dialog.");
		return ServerApi.getClient().storeClientConfig(item);
	}
	
	/**
	 * Load the command history from the server.
	 * @return The command history elements that were loaded; an empty list unless exactly one profile was found.
	 * @throws CommandException Thrown if something goes wrong during loading of the command history.
	 * @throws CfgException Thrown if the stored command history cannot be parsed.
	 */
	public static List<CmdChooserHistoryElement> loadCommandHistory() throws CommandException, CfgException {
		// Zero or several matching profiles give back an empty list rather than a chosen one.
		Entity[] results = ServerApi.getClient().getCurrentConfigurationProfile("CommandHistory");
		List<CmdChooserHistoryElement> historyList = new ArrayList<CmdChooserHistoryElement>();
		
		if(results.length != 1)
			return historyList;
		
		Entity entity = results[0];
		// The XML stored in the entity's "Data" attribute is parsed; parse problems come out as
		// CfgException.
		CfgNode rootNode = CfgTools.fromString(entity.getStringAttribute("Data"));
		Collection<CfgNode> historyNodes = rootNode.getChildren();
		Iterator<CfgNode> iter = historyNodes.iterator();
		while(iter.hasNext()) {
			CfgNode currentNode = iter.next();
			// Each child node maps to one element in stored order; a missing or non-numeric
			// accesscount makes Long.parseLong throw NumberFormatException.
			CmdChooserHistoryElement historyElement = extractHistoryElement(currentNode);
			historyList.add(historyElement);
		}
		
		return historyList;
	}
	
	private static CmdChooserHistoryElement extractHistoryElement(CfgNode historyNode) {
		if(historyNode == null)
			return null;		
		
		// extract all the info from the current node
		String name = historyNode.getAttribute("name");
		String clazz = historyNode.getAttribute("clazz");
		String iconName = historyNode.getAttribute("icon");
		String displayName = historyNode.getAttribute("displayname");
		String description = historyNode.getAttribute("description");
		long accessCount = Long.parseLong(historyNode.getAttribute("accesscount"));
		
		// The stored elementid is not read back, and null is passed in its place.
		return new CmdChooserHistoryElement(name, clazz, iconName, displayName, description, null, accessCount);
	}
	
	private static CfgNode createRootNode() {
		return new RootNode("commandhistory");
	}
	
	/**
	 * Unpacks the element into the attribute-level overload below.
	 */
	private static CfgNode createNode(CmdChooserHistoryElement historyElement, int listPosition) {
		return createNode(historyElement.getElementId(),
						  historyElement.getName(), 
				          historyElement.getClazz(), 
				          historyElement.getIconName(), 
				          historyElement.getDisplayName(), 
				          historyElement.getDescription(), 
				          historyElement.getAccessCount(),
				          listPosition);		
	}
	
	private static CfgNode createNode(byte[] elementId, String name, String clazz, String iconName, String displayName, String description, long accessCount, int listPosition) {
		ListNode commandNode = null;
		commandNode = new ListNode("historyelement"+listPosition);
		// add this stuff to the node
		commandNode.setAttribute("elementid", String.format("%s", new Object[]{elementId}));
		commandNode.setAttribute("name", name);
		commandNode.setAttribute("clazz", clazz);
		commandNode.setAttribute("icon", iconName);
		commandNode.setAttribute("displayname", displayName);
		commandNode.setAttribute("description", description);
		// The access count is stored as decimal text so that extractHistoryElement can parse it
		// back with Long.parseLong.
		commandNode.setAttribute("accesscount", ""+accessCount);
		
		return commandNode;
	}
}
