/*
 * Maps border appearance settings to configuration keys that all begin with "border-", and reads
 * them through GuiGetter for a given context and local. Each enum constant's toString builds its
 * key: Colors.FOCUSED_MOUSEOVER gives "border-focused-mouseover", Insets.LEFT gives
 * "border-inset-left", and MiscellaneousInts.ARC_WIDTH gives "border-arc-width". The class only
 * holds static helpers, so its constructor is private.
 */
package com.valrotra.client.gui.tools.borderfactory;

import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;

import java.awt.Color;

public class BorderSettings
	{
	/** Base key for border settings. */
	private static final String BORDER_NODE = "border-";

	public enum Colors
		{
		DEFAULT("default"),
		FOCUSED("focused"),
		MOUSEOVER("mouseover"),
		FOCUSED_MOUSEOVER("focused-mouseover"),
		/**
		 * This key is "border-validationerror", not "border-error".
		 */
		ERROR("validationerror");

		private final String node;

		Colors(String node)
			{
			assert node != null : "Node can't be null!";
			this.node = node;
			}

		public Color getColor(IGuiContext context, ILocal local)
			{
			// The lookup key comes from toString, so changing toString changes which setting is
			// read.
			return GuiGetter.getColor(context, local, toString());
			}

		@Override
		public String toString() { return BORDER_NODE + node; }
		}

	/**
	 * This enum shadows java.awt.Insets inside this class, so the AWT type must be written out in
	 * full here.
	 */
	public enum Insets
		{
		TOP("top"),
		LEFT("left"),
		BOTTOM("bottom"),
		RIGHT("right");

		private static final String INSET = "inset-";
		private final String node;

		/**
		 * Reads each side separately and passes them in the order the AWT constructor expects. For
		 * example, settings top=1, left=2, bottom=3, right=4 give Insets(1, 2, 3, 4).
		 */
		public static java.awt.Insets getInsets(IGuiContext context, ILocal local)
			{
			int top = TOP.getValue(context, local);
			int left = LEFT.getValue(context, local);
			int bottom = BOTTOM.getValue(context, local);
			int right = RIGHT.getValue(context, local);
			return new java.awt.Insets(top, left, bottom, right);
			}

		Insets(String node)
			{
			assert node != null : "Node can't be null!";
			this.node = node;
			}

		public int getValue(IGuiContext context, ILocal local)
			{
			return GuiGetter.getInt(context, local, toString());
			}

		@Override
		public String toString() { return BORDER_NODE + INSET + node; }
		}

	public enum Flags
		{
		SHADOW("shadow");

		private final String node;

		Flags(String node)
			{
			assert node != null : "Node can't be null!";
			this.node = node;
			}

		public boolean isSet(IGuiContext context, ILocal local)
			{
			return GuiGetter.getBoolean(context, local, toString());
			}

		@Override
		public String toString() { return BORDER_NODE + node; }
		}

	public enum MiscellaneousInts
		{
		ARC_WIDTH("arc-width"),
		ARC_HEIGHT("arc-height"),
		THICKNESS("thickness");

		String node;

		MiscellaneousInts(String node)
			{
			assert node != null : "Node can't be null";
			this.node = node;
			}

		public int getValue(IGuiContext context, ILocal local)
			{
			return GuiGetter.getInt(context, local, toString());
			}

		@Override
		public String toString() { return BORDER_NODE + node; }
		}

	/**
	 * Reads "border-class". BorderManager uses this value as the factory name, so it must match a
	 * registered name such as "roundborder", "lineborder" or "uidefault". Otherwise the map lookup
	 * there yields null.
	 */
	public static String getClass(IGuiContext context, ILocal local)
		{
		return GuiGetter.getString(context, local, BORDER_NODE + "class");
		}

	private BorderSettings()
		{
		}
	}
