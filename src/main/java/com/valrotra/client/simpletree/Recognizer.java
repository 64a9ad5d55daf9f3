package com.valrotra.client.simpletree;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.client.gui.views.AbstractView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.Relation;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/** 
 * Event and action data recognizer
 * 
 */
public class Recognizer  {

	// logging
		private static Logger log = Logger.getLogger(Recognizer.class);		
	
	/** reference to general browser configuration */
	private BrowserConfig configuration;
	
	/**
	 * Marker string value under which all events are disabled.
	 */
	public static final String ALL = "AllEventsDisabled";
	
	/** the perspective that is associated to this table model instance */ 
	private String perspective;
	
	/** reference to perspective view context */
	private IView context;
	
	/** behaviour of execution of one single command on drop */
	private boolean executeSingleOnDropCommandImmediately ;
	private Command onAddCommand;
	
	
	/**
	 * Contructor
	 * @param guiContext reference to the view context
	 * @param browserConfig configuration object
	 * @param perspective the name of the associated perspective
	 * @param executeSingleOnDropCommandImmediately sets a flag that determinares behaviour of execution of a single command on drop
	 */
	public Recognizer( IView guiContext, 
					   BrowserConfig browserConfig, 
					   String perspective, 
					   boolean executeSingleOnDropCommandImmediately ){
		
		this.configuration = browserConfig;
		this.perspective = perspective;
		this.context = guiContext;
		this.executeSingleOnDropCommandImmediately = executeSingleOnDropCommandImmediately;
	}

	public void setBrowserConfig(BrowserConfig config) {
		this.configuration = config;    	  		  	
	}
	
	/**
	 * Execute the command (create artifical child group items)
	 * @param entityTreeNode
	 * @param childBrowserConfig
	 * @param tableName
	 */
	public void expandCollapsableRow(final EntityTreeNode entityTreeNode, final BrowserConfig childBrowserConfig, final String tableName) {

		// With no child configuration, the empty array means no commands run.
		Command[] entityCommands = new Command[0];
		if (childBrowserConfig != null) {
			entityCommands = childBrowserConfig.getOnHeaderExpand(perspective);

			for (Command entityCommand : entityCommands) {

				// A "table" parameter that is already configured takes precedence; only commands
				// without one get the name of the expanded table.
				if (!entityCommand.getParameter().hasParameter("table")) {
					entityCommand.getParameter().setParameter("table", tableName);
				}
			}
		}
		executeCommands(entityCommands, entityTreeNode);
	}

	public void expandNodeHandle(final EntityTreeNode node) {

		executeOnHandleOpenCommands(node);
	}

	private BrowserConfig getBrowserConfig(EntityTreeNode node, String element){

		// The configuration is looked up by the entity type of the node, the name of this browser
		// configuration and the event element, for example "onclick".
		return Application.instance().getTypeConfigurationLoader().getBrowserConfig(node.getEntityHandle().getEntity().getType(), configuration.getName(), element);

	}

	private void executeOnHandleOpenCommands(final EntityTreeNode node) {

		final EntityTreeNode n = node;
		BrowserConfig config = getBrowserConfig(n, "onhandleopen" );
		Command[] entityCommands = new Command[0];
		if(config != null){
			entityCommands  = config.getOnHandleOpen(perspective);
		}
		if(entityCommands.length == 0){
			if(log.isDebugEnabled())log.debug("No onhandleopen commands found.");
		}else{
			executeCommands(entityCommands, n);
		}
	}

	/**
	 * <p>Executes the offered {@link Command}s that might be configured for
	 * certain {@link EntityTreeNode}s and fills commands with the dropped 
	 * parameters.
	 * @param path
	 * @param node	
	 * @param files the list of the dropped files 
	 * @param lastDNDPoint point where the drop occurred
	 */
	public void dropFile( final TreePath path, 
						  EntityTreeNode node, 
						  List<File> files, 
						  Point lastDNDPoint,
						  JComponent component){
		
		BrowserConfig config = getBrowserConfig(node, "onfiledrop" );
		Command[] entityCommands = new Command[0];
		if(config != null){
			entityCommands  = config.getOnFileDrop(perspective);
		}
		
    	// A null result means the user cancelled the sort dialog; the command list is then
    	// emptied, so the popup has no commands to offer.
    	List<File> sorted = sortFiles(files);
    	if(sorted == null){
    		entityCommands = new Command[0];	
    	}
		entityCommands  = addFilesToParameter(entityCommands, sorted, node, component);

    	CommandElementLoader.setDestinationIfNotSet(entityCommands, context.getDescription());		
		AbstractView.showDNDCommandSelectionPopup(this.context,
												  entityCommands, 
												  executeSingleOnDropCommandImmediately, 
												  lastDNDPoint,
												  component, 
												  new EntitySelection( node.getEntityHandle() ), null);    	
    }
	
    /**
	 * <p>Executes the offered {@link Command}s on drop a string
	 * @param path
	 * @param node	
	 * @param string the string which get dropped 
	 * @param lastDNDPoint point where the drop occurred
	 */
	public void dropString( final TreePath path, 
							EntityTreeNode node, 
							String string, 
							Point lastDNDPoint, 
							JComponent component){
		
		BrowserConfig config = getBrowserConfig(node, "onstringdrop" );
		Command[] entityCommands = new Command[0];
		if(config != null){
			entityCommands  = config.getOnStringDrop(perspective);
		}
		
		entityCommands  = addStringToParameter(entityCommands, string, node, component);
		
    	CommandElementLoader.setDestinationIfNotSet(entityCommands, context.getDescription());		
		AbstractView.showDNDCommandSelectionPopup(this.context,
												  entityCommands, 
												  executeSingleOnDropCommandImmediately, 
												  lastDNDPoint,
												  component, 
												  new EntitySelection( node.getEntityHandle() ),
												  null);    	
	}
	
	/**
	 * <p>Returns a sorted list of the given list of files. The sort has user 
	 * interaction, but if the given list has less than two or zero entries,
	 * this method won't show any user dialogues.
	 */
	private List<File> sortFiles(List<File> files) {
		// A null list, or one with fewer than two files, has no order to choose, so no dialog is
		// shown.
		if(files == null || files.size() < 2){
			return files;
		}
		
		// Sorting defaults to allowed; it is turned off only when an initialized application has
		// the setting switched off.
		boolean allowSorting = Application.isInitialized() && Application.instance().getBooleanSetting("onfiledrop-allow-sorting", 
				true);
		if(!allowSorting){
			return files;
		}
		
		File [] sortedFilesArray = OptionDialog.getSorted(Translations.get("recognizer.filesdropped.title"), 
				Translations.get("recognizer.filesdropped.message"), 
				true, 
				files.toArray( new File[0] ), 
				File::toString);
		
		if(sortedFilesArray != null){
			return Arrays.asList(sortedFilesArray);
		}
		// Null signals that the dialog gave no result; dropFile then drops all commands.
		return null;		
	}

	/**
	 * <p>Adds the given files to clones of the given {@link Command}s and
	 * returns the clones.  
	 */
	private Command[] addFilesToParameter( Command[] entityCommands, 
										   List<File> sorted, 
										   EntityTreeNode n, 
										   JComponent c) {

		// The configured commands are cloned so that the drop parameters never reach the shared
		// configuration.
		Command[] commands = new Command[entityCommands.length];
		for (int i=0; i<entityCommands.length;i++){
			// clone submitted conigured commands to prevent overwriting
			// the configured parameters
			commands[i] = entityCommands[i].cloneCommand(false);

			@SuppressWarnings("unused")
			CommandParameter pc2 = commands[i].getParameter( n.getEntityHandle() );
			
			
			// The target description of the command is used as a regular expression; when the node
			// description matches it, the concrete description replaces the pattern.
			if(n.getEntityHandle().getEntityView().getDescription().matches(commands[i].getConfiguration().getTargetDescription())){
				commands[i].getConfiguration().setTargetDescription( n.getEntityHandle().getEntityView().getDescription() );
			}
						
			// add drop parameter
			commands[i].getParameter().setParameter( "jcomponent", c );
			commands[i].getParameter().setParameter( "droppedview", context );
			commands[i].getParameter().setParameter("fileList", sorted);
			// "file" holds only the first file of the sorted list and is left unset when the list
			// is null or empty.
			if(!(sorted == null || sorted.isEmpty())){
				commands[i].getParameter().setParameter("file",sorted.get(0));
			}
		}	
		return commands;
	}

	/**
	 * <p>Returns a clone of the given {@link Command}s containing extra 
	 * information about the dropped string.
	 */
	private Command[] addStringToParameter( Command[] entityCommands, 
											String s, 
											EntityTreeNode n, 
											JComponent c ) {
		
		// Same cloning and target handling as addFilesToParameter, but it carries the dropped
		// string.
		Command[] commands = new Command[entityCommands.length];
		for (int i=0; i<entityCommands.length;i++){
			
			// clone command to prevent overwriting of
			// the configured parameters
			commands[i] = entityCommands[i].cloneCommand(false);

			@SuppressWarnings("unused")
			final CommandParameter pc2 = commands[i].getParameter( n.getEntityHandle() );

			if( n.getEntityHandle().getEntityView().getDescription().matches( commands[i].getConfiguration().getTargetDescription() ) ){
				commands[i].getConfiguration().setTargetDescription( n.getEntityHandle().getEntityView().getDescription() );
			}
			
			// add drop parameter
			commands[i].getParameter().setParameter( "jcomponent", c );
			commands[i].getParameter().setParameter( "droppedview", context );
			commands[i].getParameter().setParameter("string",s);
		}	
		return commands;
	}

	private void executeCommands(Command[] onClickCommands, EntityTreeNode n){
		executeCommands(onClickCommands, n, null);
	}

	private void executeCommands(Command[] onClickCommands, EntityTreeNode n, ContextMenu.ICustomizer customizer){
		// Each command is cloned before execution, so the customizer and the target changes never
		// alter the configured command.
		if(onClickCommands == null) return;
		for (Command onClickCommand : onClickCommands) {

			Command clickCommand = onClickCommand.cloneCommand(false);

			if (n.getEntityHandle().getEntityView().getDescription().matches(clickCommand.getConfiguration().getTargetDescription())) {
				clickCommand.getConfiguration().setTargetDescription(n.getEntityHandle().getEntityView().getDescription());
				
			}

			// Called for its effect of binding the node's entity handle to the parameters of the
			// clone; the return value is not needed.
			clickCommand.getParameter( n.getEntityHandle() );
			if(customizer != null) clickCommand = customizer.customize(clickCommand);
			
			clickCommand.execute();
		}				
	}
	
	public void dnd(EntitySelection source, TreePath node, Point location, Component component ){
		
		if(log.isDebugEnabled()) log.debug("dnd " + source +" " + node);
		
		EntityTreeNode n = (EntityTreeNode)node.getLastPathComponent();
		
		BrowserConfig config = getBrowserConfig(n, "ondrop" );
		if(config == null){
			if(log.isDebugEnabled()) log.debug("No ondrop config for " + n.getEntityHandle().getEntity().getType()+ " in view " +perspective);
			return;
		}
		
		// The commands depend on both the target node type and the type of the dragged entity.
		Command[] commands = config.getOnDropCommands(n.getEntityHandle().getEntity().getType(), source.getSelection().getEntity().getType(), perspective);
		CommandElementLoader.setDestinationIfNotSet(commands, context.getDescription());
		
		AbstractView.showCommandSelectionPopup(this.context,
										commands,
										executeSingleOnDropCommandImmediately,
										location, 
										(JComponent) component, 
										source, 
										n.getEntityHandle());
	}
	
	public boolean clickOnNode(EntityTreeNode n) {
		BrowserConfig config = getBrowserConfig(n, "onclick" );
		Command[] entityCommands = new Command[0];
		if(config != null){
			entityCommands  = config.getOnClick(perspective);
		}
		executeCommands( entityCommands, n);
		// The return value tells the caller whether any onclick command was configured.
		if(entityCommands.length == 0){
			return false;
		}
		return true;
	}


	public void doubleClickOnNode(EntityTreeNode node, Command[] onDoubleClickCommands ){
		if(log.isDebugEnabled()) log.debug("Double Click on node ");
		final EntityTreeNode n = node;
		selectNode(node);
		if(n == null) return;
		// Commands passed in by the caller take precedence over the ondoubleclick configuration.
		if(onDoubleClickCommands != null){
			executeCommands( onDoubleClickCommands, n );
		}else{
			BrowserConfig config = getBrowserConfig( n, "ondoubleclick" );
			if(config == null) return;
			Command[] entityCommands  = config.getOnDoubleClick(perspective);
			executeCommands( entityCommands, n );
		}
	}

	public void selectNode(EntityTreeNode node){
		if(log.isDebugEnabled()) log.debug("selectNode " + node);
	}
	
	public void handleLinkEvent( MouseEvent e, JComponent table, boolean mainTable ){
		Command[] commands = getOnLinkClickCommands(e, table, mainTable);
		for (Command command : commands) {
			command.execute();
		}
	}
	
	/**
	 * Get the onlinkclickcommands from the mouseclick position on the table
	 * @param e the mouse event
	 * @return array of commands
	 */
	public Command[] getOnLinkClickCommands(MouseEvent e, JComponent source, boolean mainTable){
    	//handle event here in model
    	Object value = null;
        Point point = (Point)e.getPoint();
    	
    	int column = 0;
    	int row = 0;
    	
    	if(source instanceof JTable){
    		JTable table = (JTable)source;
    		
    		column = table.columnAtPoint(point);
        	row = table.rowAtPoint(point);    		

        	if(row == -1 || column == -1){
    			// no valid column/row => no action needed.
    			return new Command[0];
        	}
        	if(mainTable){
        		value = table.getValueAt(row, column);
        	}else{
        		// Outside the main table, column 0 is the create column and never triggers a link
        		// click.
        		if(column <= 0){
        			// create column is no right column for linkclick
        			return new Command[0];
        		}
            	value = table.getValueAt(row, column);
        	}
    	}else{
    		log.error("Component type of JTable");
    		return new Command[0];
    	}
    	
        if(value instanceof TableCellValue){
        	TableCellValue tcv = (TableCellValue)value;
        	
        	// An empty value or one made only of blanks is not treated as a link.
        	if(tcv.getValue() == null || (tcv.getStringValue().trim().isEmpty()) ){
        		return new Command[0];
        	}
                

        	BrowserConfig 	config;
        	
        	// needed to respect entity type 
        	config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(tcv.getEntity().getType(), configuration.getName(), "link");
        	
        	if(config == null || config.getOnLinkClick(Application.instance().getCurrentPerspectiveName(), 
        											   tcv.getAttributeKey(), tcv.getStringValue()).length <= 0){
        		return new Command[0];
        	}
        	Command[] commands = config.getOnLinkClick(Application.instance().getCurrentPerspectiveName(), 
									               tcv.getAttributeKey(), 
									               tcv.getStringValue());
        	for (Command command : commands) {
        		
        		CommandParameter parameter;
        		// attributes that reference entities get an artificial entity as source
        		EntityHandle handle = tcv.getNode().getEntityHandle();
        		// A reference attribute becomes the source as a temporary entity holding only its
        		// ID and its displayed name, instead of the row entity.
        		if(tcv.getValue() instanceof ClientIDAttribute){
        			ClientIDAttribute id = (ClientIDAttribute)tcv.getValue();
        			Entity artificial = new Entity();
        			artificial.setID(id);
        			artificial.addAttribute( "DisplayedName", tcv.getStringValue() );
        			handle = new EntityHandle(artificial);
        		}
        		parameter = command.getParameter( handle );
        		parameter.setParameter("linkValue",tcv.getValue());
        		parameter.setParameter("linkField", tcv);
        		parameter.setParameter("linkView", context);
        	}
        	return commands;
        	
        }else{
        	return new Command[0];
        }
	}

	public void setOnAddCommand(Command onAdd) {
		this.onAddCommand = onAdd;
	}
	
	public Command getOnAddCommand() {
		return onAddCommand;
	}

	/**
	 * Executes the configured onchildadded configuration for 
	 * an element type.
	 */
	public void executeOnEntityAddCommands( Relation[] newChild ) {
		
		EntityHandle[] handles = EntityHandle.createHandle(newChild);
		try {

		if(this.onAddCommand != null){
			executeCommand( this.onAddCommand, 
					    	handles);	
		}

		
		} catch (AbortException e) {
			log.error( e.getMessage(), e );
		} catch (FailedException e) {
			log.error( e.getMessage(),e );
		}
	}
	
	private void executeCommand( Command command, EntityHandle[] result ) throws AbortException, FailedException {
		if( result == null ){
			return;
		}
		// An empty array does nothing; the first handle becomes the lead of the selection.
		if( result.length > 0 ){
			
			// Refresh the selected nodes 
			Command toExecute = command.cloneCommand( false );
			CommandParameter refreshParams = toExecute.getParameter();
			refreshParams.setSourceHandles( new EntitySelection( result, result[0] ) );			
			toExecute.execute();
		}
	}

	public void onCellEditorClosed(final EntityTreeNode node, Command[] onCellEditorClosedCommands, final ChangeEvent event) {
		if (onCellEditorClosedCommands == null) {
			return;
		}
		// The customizer runs on each clone and adds the attribute key of the edited cell when the
		// event came from a JIDETableEditor.
		executeCommands(onCellEditorClosedCommands, node, command -> {
			CommandParameter p = command.getParameter();
			
			// pass the key of the edited cell to the command
			if (event != null) {
				Object source = event.getSource();
				if (source instanceof JIDETableEditor) {
					JIDETableEditor editor = (JIDETableEditor)source;
					int column = editor.getEditColumn();
					int row = editor.getEditRow();
					AttributeKey keyForCell = editor.getKeyForCell(row, column);
					p.setParameter("attributeKey",keyForCell);
				}
			}
			return command;
		});		
	}
}
