/*
 * Shows a directory tree beside a table listing the entries of the selected tree node, and runs
 * the "OpenFile" command when a file in the table is double-clicked. configure loads the shared
 * icons, reads the root directory, creates it and calls buildGUI, which wires the tree, the table
 * and their mouse listeners into a split pane. A background thread then explores the root and
 * hands the tree model and the first table data to the event dispatch thread. Tree selections and
 * clicks on tree rows feed FileTreeNode objects into the shared tableModel.
 */
package com.valrotra.client.gui.views;

import com.veltaren.client.gui.views.filebrowser.DiskObject;
import com.veltaren.client.gui.views.filebrowser.FileBrowserTableModel;
import com.veltaren.client.gui.views.filebrowser.FileSystemTreePanel;
import com.veltaren.client.gui.views.filebrowser.FileTableRenderer;
import com.veltaren.client.gui.views.filebrowser.FileTreeNode;
import com.veltaren.client.gui.views.filebrowser.FileTreeRenderer;
import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * This view shows a file system tree next to a table with the contents of the selected
 * directory. A double click on a file in the table runs the "OpenFile" command for it.
 * 
 * <h2>implementation notes</h2>
 * <p>
 * The root directory is taken from the "directory" attribute and defaults to the
 * application home directory. The file tree is loaded in a background thread.
 */
public class FileBrowser extends AbstractSimpleView implements IFileBrowser, ComponentListener
{	
	private static Logger log = Logger.getLogger(FileBrowser.class);
	
    /**
     * Static, so every FileBrowser shares these icons; each call to configure loads them again.
     */
    public static ImageIcon computerIcon;
    public static ImageIcon driverIcon;
    public static ImageIcon folderIcon;
    public static ImageIcon fileIcon;    
    public static ImageIcon browseIcon;

	/**
	 * file browser table model
	 */
	FileBrowserTableModel tableModel = new FileBrowserTableModel();
	
	/**
	 * Created in buildGUI; its tree model is set later on the event dispatch thread by the
	 * background loader.
	 */
	FileSystemTreePanel fileTree;

	/**
	 * The tree/table separator
	 */
	private JSplitPane splitPane;

	/**
	 * Comes from the "directory" attribute, or the absolute application home path when the
	 * attribute is absent.
	 */
	private String rootDirectory;

	
	public FileBrowser(String name)
	{
		this(null, name);
	}
	
	public FileBrowser(IView parent, String name)
	{
		super(parent, new ViewDescription("filebrowser", name));
	}
	
	private DefaultTreeModel createTreeModel()
	{
        FileTreeNode rootNode = null;
        // Lowercasing with Locale.ENGLISH keeps the prefix checks below independent of the default
        // locale.
        String osName = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);

        if(osName.startsWith("windows"))
        {
            // Makes a real directory to act as the virtual root above all drives; deleteOnExit
            // asks the JVM to remove it on exit.
            File MY_COMPUTER_FOLDER_FILE = new File(FileBrowserTableModel.MY_COMPUTER_FOLDER_PATH);
            MY_COMPUTER_FOLDER_FILE.mkdirs();
            MY_COMPUTER_FOLDER_FILE.deleteOnExit();
            //virtual root holding all drives
            rootNode = new FileTreeNode(MY_COMPUTER_FOLDER_FILE);

            File[] roots = FileBrowserTableModel.getRoots();
            //skip drive A:
            int readfirst = 0;
            // A root path such as "A:\" starts with "a:", so the loop then begins at index 1 and
            // leaves that drive out of the tree.
            if(roots[readfirst].getPath().toLowerCase(Locale.ENGLISH).startsWith("a:"))
                    readfirst = 1;
            for(int i = readfirst; i < roots.length; i++) {
                FileTreeNode parent = new FileTreeNode(roots[i]);
                parent.explore();
                rootNode.add(parent);
            }
        }
        //Unix File Tree goes up to "/"
        else if(osName.startsWith("linux") || osName.startsWith("sunos") || osName.startsWith("freebsd"))
        {
        	File rootFile = new File("/");
        	rootNode = new FileTreeNode(rootFile);
        	rootNode.explore();
        }
        else
        {
           // When rootDir is empty this runs on the background thread, so the exception is outside
           // configure's try block and does not reach its catch.
           throw new UnsupportedOperationException("The demo is not supported on this platform.");
        }

        return new DefaultTreeModel(rootNode);
	}
	
	/**
	 * Creates the file tree and the file table, each inside a scroll pane,
	 * puts both into a split pane and starts loading the file tree.
	 */
	private void buildGUI(CfgNode node, final String rootDir)
	{
		// Created first because the loader below and both mouse listeners capture it.
		final JTable table = ComponentFactory.TABLE.create(this, getLocal(), tableModel);
		Runnable fileLister = new Runnable() {
			
			@Override
			public void run()
			{			
				log.debug("Init File Browser");
				// The table always starts from this node; only the tree model depends on whether
				// rootDir is empty.
				final FileTreeNode root = new FileTreeNode(new File(rootDir));
				root.explore();

				final DefaultTreeModel treeModel;
				// An empty rootDir selects the platform tree from createTreeModel; any other path
				// makes that directory the tree root.
				if(rootDir.equals(""))
					treeModel = createTreeModel();
				else
					treeModel = new DefaultTreeModel(root);
				
				// These Swing models are updated on the event dispatch thread.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run()
					{
						tableModel.setTableData(root);	
						table.setModel(tableModel);
						fileTree.setModel(treeModel);
						log.debug("Init File Browser finished");	
					}
				});
			}
		};
		
		// Must be assigned before the thread started at the end of this method, since the loader's
		// event-thread task calls fileTree.setModel.
		fileTree = new FileSystemTreePanel();
		
		fileTree.getTree().addTreeSelectionListener(new TreeListener(tableModel));
        fileTree.getTree().setCellRenderer(new FileTreeRenderer());
        
        MouseListener ml = new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                int selRow = fileTree.getTree().getRowForLocation(e.getX(), e.getY());
                TreePath selPath = fileTree.getTree().getPathForLocation(e.getX(), e.getY());
                // getRowForLocation returns -1 for a press outside any row. Otherwise the node is
                // explored so its children exist, and the table is told its data changed.
                if(selRow != -1) {
                    FileTreeNode f = (FileTreeNode)selPath.getLastPathComponent();
                    f.explore();
                    fileTree.getTree().revalidate();
                    tableModel.fireTableDataChanged();
                }
            }
        };

        fileTree.getTree().addMouseListener(ml);
		
		table.setShowHorizontalLines(false);
		table.setShowVerticalLines(false);
		table.setIntercellSpacing(new Dimension(0, 2));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setDragEnabled(true);

		// The table stays empty until the background loader sets the root data.
		tableModel.setTableData(null);
		
		table.setDefaultRenderer(DiskObject.class, new FileTableRenderer());
		
		MouseListener tableListener = new MouseAdapter()
		{
            @Override
            public void mousePressed(MouseEvent e)
            {
                // Uses the selected row at press time; a press with no selected row does nothing.
                int selRow = table.getSelectedRow();
                if(selRow != -1) 
                {
                    DiskObject d = tableModel.getDiskObject(selRow);
                    
                    // Only the second click of a double click runs OpenFile, and only for an entry
                    // that is not a directory, passed as the "file" parameter.
                    if (e.getClickCount() == 2)
                    {
                        Command command = CommandFactory.getInstance().get("OpenFile");
                        CommandParameter params = command.getParameter();
                        if (d != null && !d.getFile().isDirectory())
                        {
                            params.setParameter("file", d.getFile());
                            command.execute();
                        }
                    }
                }
            }
        };
		table.addMouseListener(tableListener);
        
		JScrollPane treeScroller = ComponentFactory.PANEL.createScrollPane(this, getLocal(), fileTree);
		JScrollPane tableScroller = ComponentFactory.PANEL.createScrollPane(this, getLocal(), table);
		
		// A zero minimum size lets the divider shrink either side completely.
		treeScroller.setMinimumSize(new Dimension(0, 0));
		tableScroller.setMinimumSize(new Dimension(0, 0));
		tableScroller.setBackground(Color.white);
		tableScroller.setBorder(BorderFactory.createEmptyBorder());
		treeScroller.setBorder(BorderFactory.createEmptyBorder());
		
		splitPane = ComponentFactory.PANEL.createSplitPane(this, getLocal(), JSplitPane.HORIZONTAL_SPLIT, treeScroller, tableScroller);
		
		splitPane.setContinuousLayout(true);
		splitPane.setOneTouchExpandable(false);
		splitPane.setDividerSize(5);
		// Registers this view, so componentResized below runs whenever the split pane changes
		// size.
		splitPane.addComponentListener(this);
		splitPane.setBorder(null); //If no border is wanted, use null as argument !
		getContent().add(splitPane);
		
		//Start the thread for the file lister
		new Thread(fileLister).start();
	}
	
	@Override
	public void componentResized(ComponentEvent e)
	{
		// Each resize puts the divider back at half the width, replacing any position the user
		// dragged it to.
		splitPane.setDividerLocation(0.5);
		splitPane.revalidate();
	}

	@Override
	public void componentMoved(ComponentEvent e)
	{
	}

	@Override
	public void componentShown(ComponentEvent e)
	{
	}

	@Override
	public void componentHidden(ComponentEvent e)
	{
	}
	
  /**
   * Shows the contents of the last node in a newly selected tree path in the table.
   */
  protected static class TreeListener implements TreeSelectionListener
  {
      FileBrowserTableModel model;

      public TreeListener(FileBrowserTableModel mdl) {
          model = mdl;
      }

      @Override
      public void valueChanged(TreeSelectionEvent e) {
          FileTreeNode fileSysEntity = (FileTreeNode)e.getPath().getLastPathComponent();
          model.setTableData(fileSysEntity);
      }
  }

	@Override
	public void configure(CfgNode node) throws CfgException
	{
		super.configure(node);
		computerIcon = ResourceLoader.getInstance().loadImageIcon("icons/16x16/computer.gif", Application.instance().getDefaultFontIconSize());
	    driverIcon = ResourceLoader.getInstance().loadImageIcon("icons/16x16/driver.gif", Application.instance().getDefaultFontIconSize());
	    folderIcon = ResourceLoader.getInstance().loadImageIcon("icons/16x16/folder.gif", Application.instance().getDefaultFontIconSize());
	    fileIcon = ResourceLoader.getInstance().loadImageIcon("icons/16x16/file.gif", Application.instance().getDefaultFontIconSize());    
		// The attribute value is used as given, so an explicit empty value leads buildGUI to the
		// platform tree.
		rootDirectory = node.getAttribute("directory", Application.instance().getIrisHome().getAbsolutePath());
		File f = new File(rootDirectory);
		try
		{			
			
			// in outline mode, no GUI is built
			if(isOutline())
			{
				// Outline mode still loads the icons and sets rootDirectory, but creates no
				// directory and builds no GUI.
				return;
			}
			
			// Creates the directory and any missing parents; the boolean result is not checked.
			f.mkdirs();
			buildGUI(node, rootDirectory);
		}
		catch (Exception e)
		{
			// Failures from mkdirs or buildGUI are only logged, leaving the view without its
			// content; a CfgException from super.configure is outside the try and propagates to
			// the caller.
			log.error(e.getMessage(), e);
		}
	}
}
