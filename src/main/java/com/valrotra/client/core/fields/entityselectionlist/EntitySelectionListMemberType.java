/*
 * Describes one member type a selection list value can have: a required name plus display text,
 * tooltip, icon and overlay icon. Instances are equal when their names are equal, and the table
 * model shows the shared Dummy instance for rows when no member types are configured.
 */
package com.valrotra.client.core.fields.entityselectionlist;

public class EntitySelectionListMemberType {
	/**
	 * Property key under which a value carries its type name.
	 */
	public final static String TYPE = "MEMBER_TYPE";
	public static EntitySelectionListMemberType Dummy = new EntitySelectionListMemberType("", null, null, null, null);
	
	private String name;
	private String tooltip;
	private String overlayicon;
	private String display;
	private String icon;
	
	public String getIcon(){
		return icon;
	}
	
	public EntitySelectionListMemberType(String type, String display, String tooltip, String icon, String overlayicon){
		assert(type != null) : "Type can't be null";
		this.name = type;
		this.tooltip = tooltip;
		this.icon = icon;
		this.overlayicon = overlayicon;
		// Display text falls back to the type name when none is given.
		this.display = (display != null ? display : type);
	}
	
	public String getName() {
		return name;
	}

	public String getDisplay() {
		return display;
	}

	public String getTooltip() {
		return tooltip;
	}
	
	public String getOverlayicon(){
		return overlayicon;
	}
	
	public String toString(){
		return "[Type: " + name + "|Display: " + display + "|Tooltip: " + tooltip + "|Icon: " + icon + "|OverlayIcon: " + overlayicon + "]";
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof EntitySelectionListMemberType) {
			return ((EntitySelectionListMemberType)obj).name.equals(name);
		}else {
			// For any other object this is Object's identity test, which yields false here.
			return super.equals(obj);
		}
	}
}
