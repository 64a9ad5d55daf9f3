package com.valrotra.client.commands;

import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.ButtonBarComponent;
import com.valrotra.client.gui.dialog.model.ButtonComponent;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.dialog.model.SeparatorComponent;
import com.valrotra.client.gui.dialog.model.TabComponent;
import com.valrotra.client.gui.dialog.model.grid.GridComponent;
import com.valrotra.client.gui.views.IInfoView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.translator.Translations;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Shows entity info and provides shared builders for the dynamic forms and button bars used by the
 * create, query and update commands.
 */
public class GenericInfo extends DefaultExecutable {

    /**
     * Log4j logging
     */
    private static Logger log = Logger.getLogger(GenericInfo.class);

    /**
     * Perform a get-info.
     *
     * @param command
     * @param context
     */
    @Override
    public void performAction(Command command, CommandContext context) throws CommandException {
        // update handle
        ServerApi.getClient().getInfo(command.getCommandEntityType(), context.getEntity());

        // get dialog object
        Dialog d = ServerApi.getClient().getDialogValues("Info", context.getEntity().getID(),
                context.getEntity().getType(), new Dialog());

        // set dialog to dialogview
        FormComponent form = generateDynamicForm(command, command.getCommandEntityType(), d, "Info", true);

        ((IInfoView) context.getTargetView(true)).show(command, context, context.getEntityHandle(), form, d);
        // Refreshes the entity from the server before reading its "Info" dialog values, then shows
        // them in the target view, which must be an IInfoView.
        context.commandFinished();
    }

    /**
     * Generate a default button bar for forms.
     *
     * @param command
     * @param d
     * @return ButtonBarComponent
     */
    public static ButtonBarComponent generateDefaultButtonBar(Command command, final Dialog d) {
        return generateDefaultButtonBar(command, d, false);
    }

    /**
     * Button order is OK, optional Apply, Clear, Cancel; OK is the default button. Each button
     * names the handler method it triggers.
     */
    public static ButtonBarComponent generateDefaultButtonBar(Command command, final Dialog d, boolean includeApply) {
        CfgNode node = command.getConfiguration().getCfgNode();

        // generate buttonbar
        ButtonBarComponent buttonbar = new ButtonBarComponent(command.getConfiguration().getCfgNode());

        //add ok button
        ButtonComponent b = new ButtonComponent(Translations.get("OK"), "okButtonPressed",
                node);
        b.setDefaultButton(true);
        buttonbar.addField(b);

        // add apply button
        if (includeApply) {
            buttonbar.addField(new ButtonComponent(Translations.get("Apply"), "applyButtonPressed", node));
        }
        // add a clear button
        buttonbar.addField(new ButtonComponent(Translations.get("Clear"), "clearButtonPressed", node));
        // add a cancel button
        buttonbar.addField(new ButtonComponent(Translations.get("Cancel"), "cancelButtonPressed", node));

        return buttonbar;
    }

    /**
     * The query OK button triggers "okAndCloneButtonPressed"; save and load are small icon-only
     * buttons with empty labels, placed last.
     */
    public static ButtonBarComponent generateQueryButtonBar(Command command, final Dialog d) {
        CfgNode node = command.getConfiguration().getCfgNode();

        // generate buttonbar
        ButtonBarComponent buttonbar = new ButtonBarComponent(command.getConfiguration().getCfgNode());

        // add ok button
        ButtonComponent b = new ButtonComponent(Translations.get("OK"), "okAndCloneButtonPressed",
                node);
        b.setDefaultButton(true);
        buttonbar.addField(b);

        // add a clear button
        buttonbar.addField(new ButtonComponent(Translations.get("Clear"), "clearButtonPressed", node));
        // add a cancel button
        buttonbar.addField(new ButtonComponent(Translations.get("Cancel"), "cancelButtonPressed", node));

        // add a save button
        ButtonComponent save = new ButtonComponent("", "saveButtonPressed", node);
        // add a load button
        ButtonComponent load = new ButtonComponent("", "loadButtonPressed", node);

        // add icons
        save.setIcon("icons/16x16/disk_blue.png");
        load.setIcon("icons/16x16/folder.png");
        // set small
        save.setSmall(true);
        load.setSmall(true);

        // add buttons to buttonbar
        buttonbar.addField(save);
        buttonbar.addField(load);
        return buttonbar;
    }

    /**
     * Generate a dynamic form including buttonbar and tab(s).
     * This is used by GenericExecutables which execute automatically on whole entities and not on some configured group of attributes.
     *
     * @param command
     * @param d
     * @param commandName to ease further translations
     * @return FormComponent
     */
    public static FormComponent generateDynamicForm(Command command, EntityType commandType, final Dialog d, String commandName, boolean showTabLabel) {
        // get node
        CfgNode node = command.getConfiguration().getCfgNode();

        // form
        FormComponent form = new FormComponent(node,
                "/commands/" + commandName.toLowerCase(Locale.ENGLISH) + "/" + commandType.getSystem().toLowerCase(Locale.ENGLISH) + "_" + commandType.getType().toLowerCase(Locale.ENGLISH));

        // obtain complete tab
        TabComponent tab = new TabComponent(node, showTabLabel);
        tab.setContainer(form);
        tab.setName(command.getConfiguration().getDisplay());
        tab.setIcon(command.getConfiguration().getIconPath());
        tab.setDescription(command.getConfiguration().getDescription());

        form.addTab(tab);

        //sort dialog attributes
        Attribute[] attributes = d.getDialogAttributes();

        // Attributes are ordered by dialog row so createRawRows sees each row's attributes
        // together; the sort is stable, keeping the original order within a row.
        Arrays.sort(attributes, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Attribute a1 = (Attribute) o1;
                Attribute a2 = (Attribute) o2;

                AttributeType type1 = getAttributeType(d, a1);
                AttributeType type2 = getAttributeType(d, a2);

                // Subtraction is fine for the small row numbers used here but would misorder
                // values far apart enough to overflow.
                return type1.getDialogRow() - type2.getDialogRow();
            }
        });

        return createGrid(node, commandType, d, attributes, form, tab);
    }

    /**
     * Create a grid based on the given attributes within a form.
     *
     * @param node
     * @param commandType
     * @param d
     * @param attributes
     * @param form
     * @param tab
     * @return
     */
    private static FormComponent createGrid(CfgNode node, EntityType commandType, Dialog d, Attribute[] attributes, FormComponent form, TabComponent tab) {
        // first generate the real content of the grid (fields) out of the dialog

        ArrayList<List<Attribute>> dialogRows = createRawRows(d, attributes, commandType);

        // rows of the grid
        int rows = dialogRows.size();
        // columns of the grid
        int columns = calculateRawColumns(dialogRows);

        //now add this grid
        CfgNode gridNode = createGridNode(node, columns, rows);

        // Setup grid component
        GridComponent grid = new GridComponent(tab, gridNode);
        grid.setLabelHorizontalAlignment("l");
        grid.setName("");

        // add grid to tab
        tab.addGrid(grid);

        // go through raw rows
        for (int rowIndex = 0; rowIndex < dialogRows.size(); rowIndex++) {
            // current row (starting with 1)
            final int row = rowIndex + 1;
            // attributes of row
            final List<Attribute> content = dialogRows.get(rowIndex);
            // number of columns within this row
            int rawColumns = content.size();

            // An empty row comes from a gap in dialog rows and becomes a separator spanning the
            // full width.
            if (rawColumns == 0) {
                SeparatorComponent separatorComponent = new SeparatorComponent("", node);
                separatorComponent.setContainer(grid);
                separatorComponent.setPosition(new Point(1, row));
                separatorComponent.setSize(new Point(columns, 1));

                grid.add(separatorComponent);
            } else {

                // width of one single column within this row
                final int width = columns / rawColumns;

                // go through the columns
                for (int columnIndex = 0; columnIndex < rawColumns; columnIndex++) {
                    final Attribute attribute = content.get(columnIndex);
                    // get related attribute type
                    AttributeType type = getAttributeType(d, attribute);
                    // Changes the type object itself, which may be shared with the dialog.
                    type.setHistoryAllowed(false);

                    // init new field
                    AttributeComponent attributeComponent = new AttributeComponent(attribute.getKey(), type, node);

                    if (columnIndex != 0) {
                        attributeComponent.setLabelHorizontalAlignment("r"); // right justified since it follows an attribute component
                    }
                    // reposition field to current cell
                    attributeComponent.setPosition(new Point(1 + (columnIndex * width), row));
                    // resize field
                    attributeComponent.setSize(new Point(width, 1));

                    // Adapt multi-row fields
                    if (type.getRows() > 1) {
                        // Fields with more than one row fill vertically and keep a fixed row
                        // count.
                        attributeComponent.setFieldVerticalAlignment("f");
                        attributeComponent.setParameter("staticRows", "true");
                    }

                    // add field to this components
                    grid.add(attributeComponent);
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(CfgTools.toString(form.createNode()));
        }

        return form;
    }

    /**
     * Generate node for grid
     *
     * @param node
     * @param gridColumns
     * @param gridRows
     * @return
     */
    private static CfgNode createGridNode(CfgNode node, int gridColumns, int gridRows) {
        // Copies the command node and sets one column spec "p:g" per grid column and one row spec
        // "p" per row, e.g. 3 columns become "p:g, p:g, p:g".
        CfgNode gridNode = node.copy(null);
        gridNode.setAttribute("columns", StringUtils.getReadableList(new String[gridColumns], ", ", (s) ->"p:g"));
        gridNode.setAttribute("rows", StringUtils.getReadableList(new String[gridRows], ", " , (s)-> "p"));
        return gridNode;
    }

    /**
     * Iterate through whole raw rows and calculate the necessary grid columns by using the least multiple of all raw columns of each grid row.
     *
     * @param dialogRows
     * @return
     */
    private static int calculateRawColumns(ArrayList<List<Attribute>> dialogRows) {
        // Empty rows are skipped; with no non-empty rows the grid has one column.
        int gridColumns = 1;

        for (List<Attribute> rowContent : dialogRows) {
            int size = rowContent.size();

            if (size != 0) {
                gridColumns = kgv(gridColumns, size);
            }
        }
        return gridColumns;
    }

    /**
     * Generate a list of attribute rows given by the dialog.
     *
     * @param d
     * @param attributes
     * @param commandType
     * @return
     */
    private static ArrayList<List<Attribute>> createRawRows(Dialog d, Attribute[] attributes, EntityType commandType) {
        // last dialog row
        int lastDialogRow = -1;
        // list of the rows, their columns and its attributes
        ArrayList<List<Attribute>> dialogRows = new ArrayList<List<Attribute>>();
        // content of current row
        ArrayList<Attribute> currentRowContent = new ArrayList<Attribute>();

        for (Attribute attribute : attributes) {
            // get related attribute type
            AttributeType type = getAttributeType(d, attribute);

            // only use attributes of the command type's system
            if ((attribute.getKey().getSystem().equals(commandType.getSystem()))
                    // and do not add hidden attributes
                    && (!type.isHidden())) {

                // dialog row of current attribute
                int currentDialogRow = type.getDialogRow();

                // if row has changed (or first row)
                if (((currentDialogRow != lastDialogRow) || (currentDialogRow == 0)) || (lastDialogRow == -1)) {
                    // if row is not the very first row
                    if (lastDialogRow != -1) {
                        // save (last) content of row
                        dialogRows.add(currentRowContent);
                        // init new row
                        currentRowContent = new ArrayList<Attribute>();

                        // if difference greater then 1 between last and current dialog row, then expand grid by a 0-row
                        if ((currentDialogRow - lastDialogRow) > 1) {
                            // A gap of two or more dialog rows inserts exactly one empty row,
                            // however large the gap.
                            dialogRows.add(currentRowContent);
                            // init new row
                            currentRowContent = new ArrayList<Attribute>();
                        }

                    }
                    // update last dialog row
                    lastDialogRow = currentDialogRow;
                }
                // add attribute to current content of row
                currentRowContent.add(attribute);

                if (log.isDebugEnabled()) {
                    log.debug(type.getDialogColumn() + ", " + currentDialogRow + " ::: " + attribute + " ::: " + type);
                }
            }
        }
        // add last row also
        dialogRows.add(currentRowContent);
        return dialogRows;
    }

    /**
     * Retrieve dialog type according to actual attribute.
     *
     * @param d
     * @param attribute
     * @return
     */
    private static AttributeType getAttributeType(final Dialog d, Attribute attribute) {
        // get related attribute type
        AttributeType type = d.getDialogType(attribute.getKey());

        // prevent exception
        if (type == null) {
            // An attribute without a dialog type gets a visible string type named after its key,
            // so sorting and layout never see null.
            type = new AttributeType(attribute.getKey().getName(), "string", attribute.getKey().getName(), "100", false, false);
        }
        return type;
    }

    /**
     * Does calculate the least common multiple of a and b.
     *
     * @param a
     * @param b
     * @return
     */
    private static int kgv(int a, int b) {
        // E.g. kgv(4, 6) = 24 / 2 = 12. The product is formed before dividing, so large sizes
        // could overflow int.
        return (a * b) / ggt(a, b);
    }

    /**
     * Does calculate the greatest common divisor of a and b.
     *
     * @param a
     * @param b
     * @return
     */
    private static int ggt(int a, int b) {
      // Binary gcd: removes common factors of two, counted in k, then subtracts odd values. E.g.
      // ggt(12, 18): strip one 2 to get 6 and 9, odd part gives 3, result 3 * 2 = 6.
      int k = 0, t;

      // if both a and b are even
      while (isEven(a) && isEven(b)) {
        // cast out 2
         a = a / 2;
         b = b / 2;
         k++;
      }

      // if a is odd, t equals -b, else a
      t = (!isEven(a)) ? -b : a;

      // while t not 0
      while (t != 0) {
        // cast out 2
        while (isEven(t)) {
            t = t / 2;
        }

        // if t greater than 0 then a=t else b=-t
        if (t > 0) {
            a = t;
        } else {
            b = -t;
        }

        // subtract b from a -> rest
        t = (a - b);
      }
      return (int) (a * Math.pow(2, k));
    }

    /**
     * Test if integer is even.
     *
     * @param a
     * @return
     */
    private static boolean isEven(int a) {
        // Integer division truncates, so this works for negative values too, which t can be.
        return ((a / 2) * 2 == a);
    }
}
