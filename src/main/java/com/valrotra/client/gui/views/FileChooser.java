package com.valrotra.client.gui.views;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * View embedding a file chooser with a configurable row of command buttons below it.
 * 
 * <h2>implementation notes</h2>
 * 
 * <h3>element type "filechooser"</h3>
 * <p>
 * The element type of a filechooser is "filechooser". The attributes "fileSelectionMode",
 * "currentDirectory" and "multiSelection" are supported. The buttons are configured as
 * commands inside a &lt;buttons&gt; element:
 * <pre>
 * &lt;view type="filechooser"&gt;
 * 	&lt;buttons&gt;
 * 		&lt;command command="..."/&gt;
 * 	&lt;/buttons&gt;
 * &lt;/view&gt;
 * </pre>
 */
class FileChooser extends AbstractSimpleView implements IFileChooser
{	
	/** The logger for this class */
	private static final Logger log = Logger.getLogger(FileChooser.class);

	/** Constant for "files_only" */
	public static final String FILES_ONLY = "files_only";

	/** Constant for "directories_only" */
	public static final String DIRECTORIES_ONLY = "directories_only";

	/** Constant for "files_and_directories" */
	public static final String FILES_AND_DIRECTORIES = "files_and_directories";

	/** Constant for "fileSelectionMode" */
	public static final String FILE_SELECTION_MODE = "fileSelectionMode";

	/** Constant for "currentDirectory" */
	public static final String CURRENT_DIRECTORY = "currentDirectory";
	
	/** Constant for "multiSelection" */
	public static final String MULTI_SELECTION = "multiSelection";

	/**
	 * The actual file chooser component
	 */
	private final JFileChooser chooser;

	/**
	 * The button panel appears at the bottom of the file chooser
	 */
	private JPanel buttonPanel = null;

	/**
	 * Set to true if the additional parameters passed to the last call to buildButtons()
	 * were null 
	 */
	private boolean lastAdditionalParametersEmpty = false;
	
	public FileChooser(String name)
	{
		this(null, name);
	}

	public FileChooser(IView parent, String name)
	{
		super(parent, new ViewDescription("filechooser", name));
		// The chooser is created in both modes, even though it is only added to the content
		// outside outline mode.
		chooser = new RememberDirectoryFileChooser("FileChooserDirectory", null);
	}

	/**
	 * @return the array of selected files
	 */
	@Override
	public File[] getSelectedFiles()
	{
		if(chooser.isMultiSelectionEnabled())
		{
			return chooser.getSelectedFiles();
		}
		else
		{
			// In single selection mode the array always has one element, which is null when
			// nothing is selected.
			return new File[] {chooser.getSelectedFile()};
		}
	}

	/**
	 * @param node the configuration node with the file selection mode
	 * @throws CfgException if the file selection mode is unknown
	 */
	private void setFileSelectionMode(CfgNode node) throws CfgException
	{
		String mode = node.getAttribute(FILE_SELECTION_MODE, FILES_ONLY);
		
		if(mode.equals(FILES_ONLY))
		{
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		}
		else if(mode.equals(DIRECTORIES_ONLY))
		{
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
		else if(mode.equals(FILES_AND_DIRECTORIES))
		{
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		}
		else
		{
			// Matching is exact and case-sensitive, so any other spelling rejects the
			// configuration.
			throw new CfgException(node, "Unknown file selection mode: " + mode);
		}
	}
	
	@Override
	public void configure(CfgNode node) throws CfgException
	{
		super.configure(node);
		
		// in outline mode, no GUI is built
		if(isOutline())
		{
			return;
		}
		
		getContent().setLayout(new BorderLayout());
		getContent().add(chooser, BorderLayout.CENTER);
		
		chooser.setControlButtonsAreShown(false);
		chooser.setVisible(true);

		// The default directory is the application home. It is set later on the Swing thread so it
		// takes effect after the chooser is laid out.
		final File dir = new File(node.getAttribute(CURRENT_DIRECTORY, Application.instance().getIrisHome().toString()));

		SwingThreadRunner.invokeLater(new Runnable()
		{
				@Override
				public void run() { chooser.setCurrentDirectory(dir); }
		});

		chooser.setMultiSelectionEnabled(Getter.getBooleanAttribute(node, MULTI_SELECTION, false));
		// This may throw after the chooser is already added to the content, leaving a view without
		// buttons.
		setFileSelectionMode(node);
		
		FlowLayout flow = new FlowLayout();
		// A flow gap of 5 becomes 7, since the result is truncated to int.
		flow.setHgap((int) (flow.getHgap() * 1.5));
		buttonPanel = ComponentFactory.PANEL.create(this, getLocal(), flow);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		
		getContent().add(buttonPanel, BorderLayout.SOUTH);

		ComponentFactory.configure(chooser, buttonPanel.getBackground());
		
		buildButtons(node, null);
	}

	/**
	 * Builds the file chooser buttons from "node" using additional parameters "additionalParameters"
	 * 
	 * @param node the non-<code>null</code> configuration node
	 * @param additionalParameters the additional parameters or <code>null</code>
	 * @throws CfgException if the configuration uses the unsupported &lt;button&gt; element
	 */
	private void buildButtons(CfgNode node, Map<?, ?> additionalParameters) throws CfgException
	{
		// Repeated calls without parameters rebuild nothing; the flag is only updated when a
		// rebuild actually happens.
		if(lastAdditionalParametersEmpty && additionalParameters == null)
		{
			return;
		}
		
		lastAdditionalParametersEmpty = additionalParameters == null;

		buttonPanel.removeAll();
		ArrayList<JButton> panelButtonList = new ArrayList<JButton>();
		double size = 0.0;
		
		if(node.hasChild("button"))
		{
			// The old form is rejected before any button is built, so the panel stays empty.
			throw new CfgException(node, "Usage of <button command=.../> elements no longer supported, use <buttons><command command=...>...</buttons>");
		}
		
		// Without a <buttons> element the loop below does nothing and the panel is left empty.
		CfgNode[] buttons = new CfgNode[0];
		
		if(node.hasChild("buttons"))
		{
			buttons = node.getChild("buttons").getChildren("command");
		}
		else
		{	
			log.info("Missing <buttons> element in configuration of filechooser ::: " + this);
		}
		
		for(CfgNode buttonNode : buttons)
		{
			// Parameters are added to the command's parameter object before its action is used for
			// the button.
			JButton button = ComponentFactory.BUTTON.create(this, getLocal(), getCommand(buttonNode, additionalParameters).getAction());
			
			// Tracks the widest preferred width; for example, buttons 60, 85 and 72 wide all
			// become 85.
			size = Math.max(button.getPreferredSize().getWidth(), size);
			
			panelButtonList.add(button);
			buttonPanel.add(button);
		}

		// give all buttons the width of the widest one
		for(JButton jButton : panelButtonList)
		{
			Dimension d = new Dimension(jButton.getPreferredSize());
			d.setSize(size, d.getHeight());

			jButton.setPreferredSize(d);
		}
				
		getContent().revalidate();
		// doLayout applies the new preferred sizes at once instead of waiting for the next layout
		// pass.
		getContent().doLayout();
	}
	
	private Command getCommand(CfgNode buttonCfg, Map<?, ?> additionalParameters)
	{
		Command command = CommandElementLoader.getCommand(buttonCfg, true, getPerspective().getPerspectiveName());
		
		if(additionalParameters == null)
		{
			return command;
		}
		
		// Each key is converted with toString, and a later key with the same string replaces the
		// earlier value.
		CommandParameter commandParameter = command.getParameter(null);
		
		Iterator<?> keys = additionalParameters.keySet().iterator();
		
		while(keys.hasNext())
		{
			Object key = keys.next();
			commandParameter.setParameter(key.toString(), additionalParameters.get(key));
		}
		
		return command;
	}
}
