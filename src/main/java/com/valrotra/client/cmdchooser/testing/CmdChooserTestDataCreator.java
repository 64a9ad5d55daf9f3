package com.valrotra.client.cmdchooser.testing;

import com.valrotra.client.Application;
import com.valrotra.client.cmdchooser.structures.CmdChooserElement;
import com.valrotra.client.cmdchooser.structures.CmdChooserElementTreeNode;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.RootNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * This class is just here for testing purposes. Its job is to provide
 * test data for the command execution dialog. 
 */
public class CmdChooserTestDataCreator {
	/**
	 * Builds a two-level tree: the root holds one parent node per distinct "class" attribute, and
	 * each parent holds the commands sharing that class.
	 */
	public static CmdChooserElementTreeNode createTestData() {
		CmdChooserElementTreeNode treeRootNode = new CmdChooserElementTreeNode("Commands", "", "core.CmdChooserElementTreeNode.icon", "", "");
		RootNode configurationRoot = Application.getConfiguration();
		CfgNode commandRoot = configurationRoot.getChild("commanddefinition");
		CfgNode commands = commandRoot.getChild("commands");
		Collection<CfgNode> children = commands.getChildren();
		
		HashMap<String, CmdChooserElementTreeNode> treeMap = new HashMap<String, CmdChooserElementTreeNode>();
		
		// Commands are read from commanddefinition/commands in the configuration; each child
		// becomes one leaf in the tree.
		for(CfgNode child:children) {
			String name = child.getAttribute("name");
			String clazz = child.getAttribute("class");
			String icon = null;
			String displayName = "";
			String description = "";
			// Any CfgRuntimeException while reading the "display" child is swallowed, so the
			// defaults set just above (null icon, empty name and description) stay in force.
			try {
				CfgNode display = child.getChild("display");
				icon = display.getAttribute("smallicon");       
				displayName = display.getAttribute("name");       
				description = display.getAttribute("description");		
			} catch (CfgRuntimeException e) {}
			
			if(icon == null)
				icon = "core.CmdChooserElementTreeNode.icon";
			
			// When the display name is empty, the command name is used instead, so every leaf
			// shows a label.
			if(displayName.equalsIgnoreCase(""))
				displayName = name;
			
			// create the element for this command
			CmdChooserElementTreeNode curNode = new CmdChooserElementTreeNode(name, clazz, icon, displayName, description);
			// no other element has to be set, since we have no access count here. Which means that all fields of the
			// ClientStructureAccessCount element are zero.
			curNode.getData().setDisplayName(displayName);
			curNode.getData().setDescription(description);
			
			// get the parent node for the command to be managed
			CmdChooserElementTreeNode parentNode = treeMap.get(clazz);
			
			// The first command seen for a class also names the parent node, and the parent has no
			// icon.
			if(parentNode == null) {
				parentNode = new CmdChooserElementTreeNode(name, clazz, null, displayName, description);
				treeMap.put(child.getAttribute("class"), parentNode);
			}
				
			// add the command as a child of the parent node
			parentNode.add(curNode);
		}
		
		// the parent nodes have to be generated as child of the root node
		Object[] parentArray = treeMap.values().toArray();
		for(Object o : parentArray){
			treeRootNode.add((CmdChooserElementTreeNode)o);
		}
		
		return treeRootNode;
	}
	
	/**
	 * Same extraction and defaults as createTestData, but the result is a flat list in
	 * configuration order, with no grouping by class.
	 */
	public static List<CmdChooserElement> createTestDataEx() {
		List<CmdChooserElement> result = new ArrayList<CmdChooserElement>();
		RootNode configurationRoot = Application.getConfiguration();
		CfgNode commandRoot = configurationRoot.getChild("commanddefinition");
		CfgNode commands = commandRoot.getChild("commands");
		Collection<CfgNode> children = commands.getChildren();
		
		for(CfgNode child : children) {
			String name = child.getAttribute("name");
			String clazz = child.getAttribute("class");
			String icon = null;
			String displayName = "";
			String description = "";
			try {
				CfgNode display = child.getChild("display");
				icon = display.getAttribute("smallicon");       
				displayName = display.getAttribute("name");       
				description = display.getAttribute("description");		
			} catch (CfgRuntimeException e) {}
			
			if(icon == null)
				icon = "core.CmdChooserElementTreeNode.icon";
			
			if(displayName.equalsIgnoreCase(""))
				displayName = name;
			
			// create the element for this command
			CmdChooserElement curElement = new CmdChooserElement(name, clazz, icon, displayName, description);
			// no other element has to be set, since we have no access count here. Which means that all fields of the
			// ClientStructureAccessCount element are zero.
			
			result.add(curElement);
		}
		
		return result;
	}
}
