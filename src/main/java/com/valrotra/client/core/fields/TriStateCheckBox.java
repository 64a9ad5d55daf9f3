package com.valrotra.client.core.fields;

import javax.swing.JCheckBox;
import javax.swing.JToggleButton;

/**
 * Check box with a third, partial state besides checked and unchecked. Checked is the selected
 * state of the box; a click moves on from unchecked to checked, to partial and back to unchecked.
 */
public class TriStateCheckBox extends JCheckBox
{
	/**
	 * States are compared with equals, so setState treats null or any other value as unchecked.
	 */
	public static final Integer STATE_UNCHECKED = Integer.valueOf(0);
	public static final Integer STATE_CHECKED = Integer.valueOf(1);
	public static final Integer STATE_PARTIAL = Integer.valueOf(2);

	/**
	 * Only meaningful while the box is not selected; getState ignores it when selected.
	 */
	private boolean partial = false;

	public TriStateCheckBox()
	{
		// The model is replaced so that clicks go through the three-state cycle in TriStateModel.
		setModel(new TriStateModel());
	}

	/**
	 * Selecting the box wins over the partial flag.
	 */
	public Integer getState()
	{
		if (isSelected())
		{
			return STATE_CHECKED;
		}
		return partial ? STATE_PARTIAL : STATE_UNCHECKED;
	}

	public void setState(Integer state)
	{
		partial = STATE_PARTIAL.equals(state);
		setSelected(STATE_CHECKED.equals(state));
		repaint();
	}

	private class TriStateModel extends JToggleButton.ToggleButtonModel
	{
		@Override
		public void setPressed(boolean b)
		{
			// Releasing an armed, pressed box is a click, after which the superclass toggles the
			// selection: checked becomes partial, and partial becomes unchecked by selecting it
			// first so the toggle clears it.
			if (!b && isPressed() && isArmed() && isEnabled())
			{
				if (isSelected())
				{
					partial = true;
				}
				else if (partial)
				{
					partial = false;
					setSelected(true);
				}
			}
			super.setPressed(b);
		}
	}
}
