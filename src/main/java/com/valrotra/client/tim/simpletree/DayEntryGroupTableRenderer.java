/*
 * Colors a grouped day-entry table on top of the inherited renderer. Selected rows are mid gray,
 * group rows light gray and other rows white, and day entries on alternating weekdays are shaded
 * slightly darker. The weekday comes from each entry's Date attribute, interpreted in the default
 * time zone and read through a calendar in the translator's locale.
 */
package com.valrotra.client.tim.simpletree;

import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.simplegrouptable.GroupRowWrapper;
import com.valrotra.client.simpletree.AttributeCellRenderer;
import com.valrotra.client.simpletree.JIDETable;
import com.valrotra.client.simpletree.JIDETableManager;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.swing.JComponent;

public class DayEntryGroupTableRenderer extends AttributeCellRenderer {


	public DayEntryGroupTableRenderer(IView parentView, Boolean rowHighlightingEnabled, JIDETableManager man, Boolean withIcon, SelectionContext contextSelection, JIDETable jideTable, Boolean displayGhostSelection) {
		super(parentView, rowHighlightingEnabled, man, withIcon, contextSelection, jideTable, displayGhostSelection);

	}

	@Override
	protected void configureColor(JComponent component, boolean hasFocus, boolean isRowSelected, TableCellValue tableCellValue, int rowIndex, int columnIndex, boolean cellEditable) {
		super.configureColor(component, hasFocus, isRowSelected, tableCellValue, rowIndex, columnIndex, cellEditable);
		//do nothing in case of validation error
		if (tableCellValue.getAttribute() != null && tableCellValue.getAttribute().isValidationError()) {
			return;
		}

		Entity entity = tableCellValue.getEntity();

		if (isRowSelected && (!ghostSelection || !displayGhostSelection)) {
			component.setBackground(new Color(0xaa,0xaa,0xaa));
		}
		else if(GroupRowWrapper.ENTITY_GROUP_TYPE.equals(entity.getType())) {
			component.setBackground(new Color(0xe6,0xe6,0xe6));
		}
		else {

			component.setBackground(new Color(0xff,0xff,0xff));
			if(EntityType.getInstance("BASE", "DayEntry").equals(entity.getType())) {
				Attribute dateAtt = entity.getAttribute("Date", "BASE");
				Date date = dateAtt.getShortDateValue().getInterpretedDate(TimeZone.getDefault());
				// An entry whose date cannot be interpreted keeps the plain white background.
				if(date == null) {
					return;
				}

				Calendar c = new GregorianCalendar(Translations.getTranslator().getLocale());
				c.setFirstDayOfWeek(Calendar.MONDAY);
				c.setTime(date);
				// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so subtracting 2 and wrapping by 7
				// gives Monday 0 through Sunday 6. Sunday, for example, gives (1 - 2 + 7) % 7 = 6.
				int day = (c.get(Calendar.DAY_OF_WEEK) - 2 + 7) % 7; //monday=0,tuesday=1, etc

				// The odd indices are Tuesday, Thursday and Saturday, and they get the 0xf5
				// shading, which alternates with white across a week that starts on Monday.
				if (day % 2 == 1) {
					component.setBackground(new Color(0xf5,0xf5,0xf5));
				}
			}
		}
	}

}
