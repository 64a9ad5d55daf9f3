/*
 * Shows a map of items as a checkbox list, where each key is one entry and its value, "+" or "-",
 * says whether that entry is checked. setValue loads the map into a new list model, sorted by
 * sortValidValues when the attribute asks for it, and checks the "+" entries; getValue builds the
 * same kind of map from the current checks. createComponent must run before any other method,
 * because it builds the panel, list, scroll pane, optional select/unselect buttons and every
 * listener. Those listeners report edits to the dialog, and a click on the text part of an entry
 * whose value is a ClientIDAttribute runs that entry's configured link commands. Mouse motion
 * records the hovered row so the renderer can draw such link entries bold in the link colour.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.tools.borderfactory.BorderManager;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.ListSearchable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

public class CheckboxSelectionListField extends AttributeField implements IFocusOwner
{
    private static Logger log = Logger.getLogger(CheckboxSelectionListField.class);

    private JPanel panel;
    private JPanel southPanel;
    private JPanel buttonPanel;
    private CheckBoxList component;
    private JScrollPane scroller;
    private JButton selectAllButton;
    private JButton unselectAllButton;
    /**
     * When false, clicks never run link commands and the renderer never applies the hover link
     * style.
     */
    @CommandPlugin(required = false)
    Boolean linkButtonEnabled = true;
    private Color linkHooverColor;
    /**
     * Row index under the pointer as last seen by mouseMoved, starting at -1; the renderer
     * compares it with each painted index.
     */
    int currentMouseLocationIndex = -1;
    /**
     * Background captured on the first setValidationError call and kept from then on.
     */
    private Color originalBGColor;

    public JComponent getComponent()
    {
        return panel;
    }

    @Override
    public JComponent getComponentForFocus()
    {
        return component;
    }

    /**
     * Walks the whole model, so every entry appears in the result: checked ones map to "+", the
     * rest to "-". For example, entries [a, b, c] with only b checked give {a=-, b=+, c=-}. The
     * result is a HashMap, so list order is not kept.
     */
    public Object getValue()
    {
    	HashMap<Object, String> result=new HashMap<Object, String>();
        ListModel model=component.getModel();
        
        // Checked values are found with contains, so matching relies on equals and costs one list
        // scan per entry.
        Collection<Object> selected= Arrays.asList(component.getCheckBoxListSelectedValues());

    	for (int i=0;i<model.getSize();i++)
    	{
    		Object item=model.getElementAt(i);
    		if (selected.contains(item))
    		{
    			result.put(item, "+");
    		}
    		else
    		{
    			result.put(item, "-");
    		}
    	}
        
    	return result;
    }
	
    public void setValue(Attribute attribute)
    {
    	Object value=attribute.getValue();
    	// A null attribute value returns early and leaves the current entries and checks as they
    	// were.
    	if (value==null)
    	{
            return;
    	}

		// The value must be a Map whose keys become list entries and whose values are "+" or "-"
		// strings, as getValue produces.
		Map<Object,String> map=(Map<Object,String>) value;
		Object[] sortKeyArray=map.keySet().toArray();
		
        // Without the sort flag, entries keep the key order of the given map.
        if(getAttributeComponent().isSortField())
        {
        	sortValidValues(sortKeyArray);
        }

		Iterator<Object> keys=Arrays.asList(sortKeyArray).iterator();
         
    	// A fresh model replaces the old one, so entries missing from the new map disappear from
    	// the list.
    	DefaultListModel model=new DefaultListModel();
    	
    	while (keys.hasNext())
    	{
    		Object o=keys.next();
            if(log.isDebugEnabled())
            {
		        log.debug(o);
            }
    		model.addElement(o);
    	}
    	
    	component.setModel(model);
        int index = 0;
    	
		Iterator<Object> it=Arrays.asList(sortKeyArray).iterator();
		ArrayList<Integer> selected=new ArrayList<Integer>();
		while (it.hasNext())
		{
			Object o=it.next();
			// A key mapped to null would throw on equals; any string other than "+" leaves the
			// entry unchecked. For example, sorted keys [x, y] with {x=+, y=-} check only index 0.
			String s=map.get(o);
			if (s.equals("+"))
			{
				selected.add(index);
                // Checks go to the checkbox selection model, which is separate from the single-row
                // list selection.
                component.getCheckBoxListSelectionModel().addSelectionInterval(index, index);
			}
			index++;
		}
		
		// The int array is only used to find the first checked row.
		int[] indices=new int[selected.size()];
		int i=0;
		for (Integer integer : selected)
		{
			indices[i]=(int) integer;
			i++;
		}
		
		if (indices.length>0)
		{
			// Scrolls so the first checked entry is in view; with nothing checked the scroll
			// position is left alone.
			component.ensureIndexIsVisible(indices[0]);
		}

		component.invalidate();
		component.repaint();
    }

    /**
     * Sorts the array in place. Each element compares by its lower-cased toString, or by its
     * ValidValueObject comparable when that is non-null. For example, "Beta" and "alpha" become
     * "beta" and "alpha", so alpha comes first. When the two comparables are of different classes,
     * both are compared as lower-cased strings instead: Integer 10 against String "9" compares
     * "10" with "9", putting 10 first. A null element or null toString compares equal to anything.
     */
    public static void sortValidValues(Object[] sortKeyArray)
    {
        Arrays.sort(sortKeyArray,new Comparator()
        {
            @Override
            public int compare(Object o1,Object o2)
            {
                if (o1!=null && o2!=null && o1.toString()!=null && o2.toString()!=null)
                {
                    // Lower-casing in the English locale keeps the ordering the same whatever the
                    // default locale is.
                    Comparable c1=o1.toString().toLowerCase(Locale.ENGLISH);

                    if (c1==null)
                    {
                        return 0;
                    }

                    if (o1 instanceof ValidValueObject)
                    {
                        if (((ValidValueObject) o1).getComparable()!=null)
                        {
                            c1=((ValidValueObject) o1).getComparable();
                        }
                    }

                    Comparable c2=o2.toString().toLowerCase(Locale.ENGLISH);
                    if (o2 instanceof ValidValueObject)
                    {
                        if (((ValidValueObject) o2).getComparable()!=null)
                        {
                            c2=((ValidValueObject) o2).getComparable();
                        }
                    }

                    if (c1.getClass()!=c2.getClass())
                    {
                        return c1.toString().toLowerCase(Locale.ENGLISH).compareTo(c2.toString().toLowerCase(Locale.ENGLISH));
                    }

                    return c1.compareTo(c2);
                }
                return 0;
            }
        });
    }

    public void createComponent(Translations translations, IView parentView, IGuiContext context)
    {
    	super.createComponent(translations, parentView, context);
        // The local settings loaded for this attribute's node feed every colour, component and
        // border lookup below.
        ILocal local = context.getManager().loadLocal(attributeComponent.getNode());

        linkHooverColor = GuiGetter.getColor(context, local, "treetable-linkselectionforeground");

    	panel=ComponentFactory.PANEL.create(context, local, new BorderLayout());
    	component=ComponentFactory.LIST.createCheckBoxList(context, local, "", true);
    	// Single selection applies only to the highlighted row; checks are held separately, so
    	// several entries can still be checked.
    	component.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    	// Type-ahead search matches a ValidValueObject by its displayed value and anything else by
    	// toString, with null treated as empty text.
    	ListSearchable searchable=new ListSearchable(component)
    	{
    		 protected String convertElementToString(Object object)
    		 {
				if ((object instanceof ValidValueObject == false))
				{
					return object == null ? "" : object.toString();
				}
				ValidValueObject validValue = (ValidValueObject) object;
				return validValue.getDisplayedValue();
			}    		 
    	};
    	searchable.installListeners();

        component.setVisibleRowCount( attributeComponent.getAttributeType().getRows() );
    	// Every selection change marks the dialog as modified, but the dialog action fires only
    	// once the change stops adjusting, so a drag across rows triggers it once. The inherited
    	// eventsDisabled flag suppresses both.
    	component.addListSelectionListener(new ListSelectionListener()
        {
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
                if(eventsDisabled)
                {
                    return;
                }

                dialog.valueModified(CheckboxSelectionListField.this);

                if(!e.getValueIsAdjusting())
                {
			        dialog.actionPerformed(CheckboxSelectionListField.this);
                }
			}
    	});
        component.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                if (eventsDisabled) return;
                // Every press counts as a modification and an action, even if the press changes no
                // checkbox.
                dialog.valueModified(CheckboxSelectionListField.this);
                dialog.actionPerformed(CheckboxSelectionListField.this);
                Point mousePosition = component.getMousePosition();
                // clicks to the right of the checkbox follow the link of the entry
                if (mousePosition != null && mousePosition.getX() > 16)
                {
                    // locationToIndex gives a negative row when the list is empty, which ends
                    // handling here.
                    int row = component.locationToIndex(mousePosition);
                    if (row < 0) return;
                    Object value = component.getModel().getElementAt(row);
                    if (linkButtonEnabled && value instanceof ValidValueObject && ((ValidValueObject) value).getValue() instanceof ClientIDAttribute)
                    {
                        ClientIDAttribute id = (ClientIDAttribute) ((ValidValueObject) value).getValue();
                        // The browser configuration is looked up by the linked ID's type; without
                        // one, the click only toggles as usual.
                        BrowserConfig config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(id.getType(), "*", "link");
                        if (config != null)
                        {
                            Command[] commands = config.getOnLinkClick(Application.instance().getCurrentPerspectiveName(), getAttributeComponent().getAttributeKey(), ((ValidValueObject) value).getDisplayedValue());
                            // Each command gets its own temporary Entity holding the ID and its
                            // displayed name, plus the link value, this field and the current
                            // perspective as parameters, before it executes.
                            for (Command command : commands)
                            {
                                Entity temp = new Entity();
                                temp.setID(id);
                                temp.addAttribute("DisplayedName", ((ValidValueObject) value).getDisplayedValue());
                                EntityHandle handle = new EntityHandle(temp);
                                CommandParameter parameter = command.getParameter(handle);
                                parameter.setParameter("linkValue", ((ValidValueObject) value).getValue());
                                parameter.setParameter("linkField", CheckboxSelectionListField.this);
                                parameter.setParameter("linkView", Application.instance().getCurrentPerspective());
                                command.execute();
                            }
                        }
                    }
                }
            }
        });

        component.addMouseMotionListener(new MouseAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent e)
            {
                // The whole list repaints so the previously hovered row also loses its link
                // styling.
                currentMouseLocationIndex = component.locationToIndex(e.getPoint());
                component.repaint();
            }
        });
        component.setCellRenderer(new DefaultListCellRenderer()
        {
            // The renderer is reused for every cell, so foreground and font are reset on each call
            // before any hover styling is applied.
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                JLabel component = (JLabel) super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
                if (value instanceof ValidValueObject && ((ValidValueObject) value).getImage() != null)
                {
                    component.setIcon(((ValidValueObject) value).getImage().getIcon(ResourceLoader.getInstance(), component.getFont(), ComponentFactory.isDarkTheme(CheckboxSelectionListField.this.component)));
                }
                // A null pointer position means the pointer has left the list, so a stale hovered
                // index is not styled.
                Point mousePosition = CheckboxSelectionListField.this.component.getMousePosition();

                boolean mouseOver = false;

                if (mousePosition != null)
                {
                    mouseOver = index == currentMouseLocationIndex;
                }

                setForeground(list.getForeground());
                setFont(getFont().deriveFont(Font.PLAIN));
                // A row looks like a link only when it is hovered, links are enabled, the pointer
                // is past the checkbox area, the value is a ClientIDAttribute and its
                // configuration returns at least one command. This repeats the click handler's
                // lookup on each repaint of that row.
                if (mouseOver && linkButtonEnabled && value instanceof ValidValueObject && mousePosition.getX() > 16 && ((ValidValueObject) value).getValue() instanceof ClientIDAttribute)
                {
                    ClientIDAttribute id = (ClientIDAttribute) ((ValidValueObject) value).getValue();
                    BrowserConfig config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(id.getType(), "*", "link");
                    if (config != null)
                    {

                        Command[] commands = config.getOnLinkClick(Application.instance().getCurrentPerspectiveName(), getAttributeComponent().getAttributeKey(), ((ValidValueObject) value).getDisplayedValue());
                        if (commands.length > 0)
                        {
                            setForeground(linkHooverColor);
                            setFont(getFont().deriveFont(Font.BOLD));
                        }
                    }
                }
                // Forcing the list background means selected rows draw without the default
                // selection background.
                component.setBackground(list.getBackground());

                return component;
            }
        });


        scroller = ComponentFactory.PANEL.createScrollPane(context, local, component);
        ComponentFactory.setECSScrollbarUI(scroller, context, local);
        scroller.setBorder(BorderFactory.createEmptyBorder());

        // The inherited uiSettingsProvider listens for focus changes on the list.
        component.addFocusListener(uiSettingsProvider);

        // southPanel is always created, but it is added to the panel only when the selection
        // buttons are enabled.
        southPanel = ComponentFactory.PANEL.create(context, local, new BorderLayout(5, 0));
        southPanel.setBackground(panel.getBackground());
        southPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        // The buttons appear only when the attribute parameter selectionButtonsEnabled is true,
        // which defaults to false. Their icon and text keys come from parameters, with built-in
        // keys as defaults.
        if(getAttributeComponent().getBooleanParameter("selectionButtonsEnabled", false))
        {
            String selectAllIcon = getAttributeComponent().getParameter("selectAllIcon", "checkboxselectionlist.selectall.icon");
            String selectAllText = getAttributeComponent().getParameter("selectAllText", "text.field.checkboxselectionlist.button.selectall");
            setupSelectAllButton(context, local, selectAllText, selectAllIcon);


            String unselectAllIcon = getAttributeComponent().getParameter("unselectAllIcon", "checkboxselectionlist.unselectall.icon");
            String unselectAllText = getAttributeComponent().getParameter("unselectAllText", "text.field.checkboxselectionlist.button.unselectall");
            setupUnselectAllButton(context, local, unselectAllText, unselectAllIcon);

            buttonPanel = new JPanel(new GridLayout(1, -1, 5, 0));
            buttonPanel.setOpaque(false);
            buttonPanel.setBackground(panel.getBackground());
            buttonPanel.add(selectAllButton);
            buttonPanel.add(unselectAllButton);

            southPanel.add(buttonPanel, BorderLayout.CENTER);
            panel.add(southPanel, BorderLayout.SOUTH);
            BorderManager.installBorder(context, local, selectAllButton);
            BorderManager.installBorder(context, local, unselectAllButton);
        }

        // Borders are installed on the panel, scroll pane, viewport, south panel and list
        // together.
        BorderManager.installBorder(context, local, panel, panel, scroller, scroller.getViewport(), southPanel, component);
        panel.add(scroller, BorderLayout.CENTER);
    }

    /**
     * The button text is a translation key resolved through Translations, and the tooltip repeats
     * the resolved text.
     */
    private void setupSelectAllButton(IGuiContext context, ILocal local, String text, String icon)
    {
        selectAllButton = ComponentFactory.BUTTON.create(context, local, Translations.get(text), null);
        selectAllButton.setIcon(ResourceLoader.getInstance().loadImageIcon(icon, selectAllButton.getFont(), ComponentFactory.isDarkTheme(selectAllButton)));
        selectAllButton.setToolTipText(selectAllButton.getText());
        selectAllButton.setFocusPainted(false);
        selectAllButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Builds every index from 0 to size-1, so three entries give [0, 1, 2]. An empty
                // list does nothing and does not mark the dialog modified.
                int items = component.getModel().getSize();
                if(items > 0)
                {
                    int[] ints = new int[items];
                    for(int i=0; i<ints.length; i++)
                    {
                        ints[i] = i;
                    }
                    component.setCheckBoxListSelectedIndices(ints);
                    dialog.valueModified(CheckboxSelectionListField.this);
                }
            }
        });
    }


    /**
     * Same construction as the select-all button; its action clears all checks.
     */
    private void setupUnselectAllButton(IGuiContext context, ILocal local, String text, String icon)
    {
        unselectAllButton = ComponentFactory.BUTTON.create(context, local, Translations.get(text), null);
        unselectAllButton.setIcon(ResourceLoader.getInstance().loadImageIcon(icon, unselectAllButton.getFont(), ComponentFactory.isDarkTheme(unselectAllButton)));
        unselectAllButton.setToolTipText(unselectAllButton.getText());
        unselectAllButton.setFocusPainted(false);
        unselectAllButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                component.clearCheckBoxListSelection();
                // The dialog is marked modified even if nothing was checked.
                dialog.valueModified(CheckboxSelectionListField.this);
            }
        });
    }

    /**
     * Focus is indicated only while the list is enabled, so a non-editable field shows none.
     */
    public boolean indicateFocus()
    {
        return component.isEnabled();
    }

    public boolean ownsFocus()
    {
        return component.hasFocus();
    }

    @Override
    public void doSetComponentBackgroundColor(Color color)
    {
        // Calls the superclass setter rather than this class's override, which would route back
        // through uiSettingsProvider.
        super.setComponentBackgroundColor(color);

        panel.setBackground(color);
		component.setBackground(color);
        // The panel null checks cover the case where the buttons were never built.
        if(southPanel != null)
        {
            southPanel.setBackground(color);
        }

        if(buttonPanel != null)
        {
            buttonPanel.setBackground(color);
        }
    }

    @Override
    public void clear()
    {
        // Clearing only happens when at least one entry is checked.
        if(hasValue())
        {
            component.clearCheckBoxListSelection();
        }
    }

    @Override
    public boolean hasValue()
    {
        // A checked index of zero or more counts as a value; the check state alone decides, not
        // the highlighted row.
        return component.getCheckBoxListSelectedIndex() >= 0;
    }

    @Override
    public void setEditable(boolean editable)
    {
        // The editable flag is stored on the attribute type as well as applied to the list, and
        // disabling the list also turns off indicateFocus.
        getAttributeType().setEditable(editable);
        component.setEnabled(editable);
    }

    @Override
    public boolean validate(IDialogInfo form)
    {
        // A required field passes only with at least one checked entry; an optional field always
        // passes.
        if(getAttributeType().isRequired())
        {
            return hasValue();
        }
        return true;
    }

    @Override
    public void setValidationError(boolean failture)
    {
        // Falls back to the scroll pane's background if the list reports none.
        if(originalBGColor == null) originalBGColor = getComponentBackgroundColor();
        if(originalBGColor == null) originalBGColor = scroller.getBackground();

        super.setValidationError(failture);
    }

    @Override
    public Color getComponentBackgroundColor()
    {
        return component.getBackground();
    }

    @Override
    public void setComponentBackgroundColor(Color color)
    {
        // When a uiSettingsProvider exists it owns background changes; otherwise the colour is
        // applied directly through doSetComponentBackgroundColor.
        if(uiSettingsProvider != null)
        {
            uiSettingsProvider.setComponentBackground(color);
        }
        else
        {
            doSetComponentBackgroundColor(color);
        }
    }
}
