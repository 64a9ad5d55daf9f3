/*
 * Views the PDF produced for an entity one page at a time, with controls for zoom, paging, print,
 * save and send. configure builds the toolbar and the scrolling BufferedImagePanel with all
 * controls disabled, and showPdfForEntity loads the document and enables them. The zoom percentage
 * and the current page are shared state: setZoom and setPage both end in reload, which renders the
 * current page at 96 dpi scaled by the zoom. PDFViewerMouseAdapter drives zooming and panning
 * through zoomIn, zoomOut, getScrollPane and getDocumentPanel.
 */
package com.valrotra.client.tim.views;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.views.AbstractSimpleView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.tim.commands.CreatePDF;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

public class PDFViewer extends AbstractSimpleView implements IPDFViewer
{

	private static Logger	log	= Logger.getLogger(PDFViewer.class);
    
    /**
     * Zoom percentages run from ZOOM_MIN to ZOOM_MAX in ZOOM_STEP increments. setZoom clamps to
     * this range, and the combo box lists each step.
     */
    private static int ZOOM_MIN = 50;
    private static int ZOOM_MAX = 200;
    private static int ZOOM_STEP = 10;
    
	/**
	 * Held open while it is shown, and closed when another entity is loaded.
	 */
	private PDDocument document;
	
	private JScrollPane scrollPane;	
	private BufferedImagePanel documentPanel;

	private JPanel buttonPanel;
	
	private Entity entity;
	
	/**
	 * The pages of document in order. currentPage is one of them, and its index in this list
	 * drives paging.
	 */
	private List<PDPage> pages;
	private PDPage currentPage;
	
	private JButton zoomIn;
	private JButton zoomOut;
	
	private JButton prevPage;
	private JButton nextPage;
	
	private JButton print;
	private JButton save;
	private JButton send;
	
	private JComboBox box;
	
    private int zoom;
	
	public PDFViewer( IView parent, String name )
	{
		super(parent, new ViewDescription("pdfviewer", name));
	}

	@Override
	public void configure( CfgNode node ) throws CfgException
	{
		super.configure(node);
        
        buttonPanel = ComponentFactory.PANEL.create(this, getLocal());
        
        zoomIn = ComponentFactory.BUTTON.create(this, getLocal());       
        zoomIn.setIcon(getResourceLoader().loadImageIcon("pdf.viewer.zoomIn.icon", 32, ComponentFactory.isDarkTheme(zoomIn)));
        zoomIn.addActionListener(new ActionListener()
        {
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                zoomIn(1);
            }
        });
        // Every control starts disabled because its listener needs a loaded document or entity;
        // showPdfForEntity enables them.
        zoomIn.setEnabled(false);
        zoomIn.setFocusPainted(false);
        buttonPanel.add(zoomIn);
        
        zoomOut = ComponentFactory.BUTTON.create(this, getLocal());        
        zoomOut.setIcon(getResourceLoader().loadImageIcon("pdf.viewer.zoomOut.icon", 32, ComponentFactory.isDarkTheme(zoomOut)));
        zoomOut.addActionListener(new ActionListener()
        {
                        
            @Override
            public void actionPerformed(ActionEvent e)
            {
                zoomOut(1);
            }
        });
        zoomOut.setEnabled(false);
        zoomOut.setFocusPainted(false);
        buttonPanel.add(zoomOut);
        
        List<String> zoomSteps = new ArrayList<String>();
        // Builds the 16 entries 50%, 60% and so on up to 200%.
        for (int i = ZOOM_MIN; i <= ZOOM_MAX; i = i + ZOOM_STEP)
        {
            zoomSteps.add(i + "%");
        }

        box = ComponentFactory.COMBO.create(this, getLocal());
        box.setModel(new DefaultComboBoxModel<String>(zoomSteps.toArray(new String[0])));
        box.setEditable(false);
        box.setEnabled(false);
        box.addActionListener(new ActionListener()
        {
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                JComboBox box = (JComboBox) e.getSource();
                String zoomStep = (String) box.getSelectedItem();
                // Strips the percent sign and parses the rest. Once the box is made editable after
                // loading, typed text that is not a number falls back to the current zoom, which
                // resets the shown item.
                zoomStep = zoomStep.replace("%", "");
                
                try
                {
                    setZoom(Integer.parseInt(zoomStep));
                }
                catch (NumberFormatException e1)
                {
                    setZoom(zoom);
                }
            }
        });
        buttonPanel.add(box);
        
        prevPage = ComponentFactory.BUTTON.create(this, getLocal());
        prevPage.setIcon(getResourceLoader().loadImageIcon("pdf.viewer.prevPage.icon", 32, ComponentFactory.isDarkTheme(prevPage)));
        prevPage.addActionListener(new ActionListener()
        {
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                prevPage();;
            }
        });
        prevPage.setEnabled(false);
        prevPage.setFocusPainted(false);
        buttonPanel.add(prevPage);  
        
        nextPage = ComponentFactory.BUTTON.create(this, getLocal());
        nextPage.setIcon(getResourceLoader().loadImageIcon("pdf.viewer.nextPage.icon", 32, ComponentFactory.isDarkTheme(nextPage)));
        nextPage.addActionListener(new ActionListener()
        {
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                nextPage();
            }
        });
        nextPage.setEnabled(false);
        nextPage.setFocusPainted(false);
        buttonPanel.add(nextPage);
              
        print = ComponentFactory.BUTTON.create(this, getLocal());       
        print.setIcon(getResourceLoader().loadImageIcon("pdf.viewer.print.icon", 32, ComponentFactory.isDarkTheme(print)));
        print.addActionListener(new ActionListener()
        {
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Runs a command looked up by name against a handle for the entity most recently
                // passed to showPdfForEntity. This button is only enabled after that call, so
                // entity is set.
                Command printPdf = CommandFactory.getInstance().get("PrintPDF", "BASE", "WeeklyTimeSheet", "");
                printPdf.getParameter(EntityHandle.createHandle(entity));
                printPdf.execute();
            }
        });
        print.setEnabled(false);
        print.setFocusPainted(false);
        buttonPanel.add(print); 
        
        save = ComponentFactory.BUTTON.create(this, getLocal()); 
        save.setIcon(getResourceLoader().loadImageIcon("pdf.viewer.save.icon", 32, ComponentFactory.isDarkTheme(save)));
        save.addActionListener(new ActionListener()
        {
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                Command saveAsPdf = CommandFactory.getInstance().get("SaveAsPDF", "BASE", "WeeklyTimeSheet", "");
                saveAsPdf.getParameter(EntityHandle.createHandle(entity));
                saveAsPdf.execute();
            }
        });
        save.setEnabled(false);
        save.setFocusPainted(false);
        buttonPanel.add(save);
        
        send = ComponentFactory.BUTTON.create(this, getLocal()); 
        send.setIcon(getResourceLoader().loadImageIcon("pdf.viewer.send.icon", 32, ComponentFactory.isDarkTheme(send)));
        send.addActionListener(new ActionListener()
        {
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                Command sendPdf = CommandFactory.getInstance().get("SendPDF", "BASE", "WeeklyTimeSheet", "");
                sendPdf.getParameter(EntityHandle.createHandle(entity));
                sendPdf.execute();
            }
        });
        send.setEnabled(false);
        send.setFocusPainted(false);
        buttonPanel.add(send);
        
        getContent().add(buttonPanel, BorderLayout.NORTH);		
		
	    // The image panel is configured through the factory and then wrapped in the scroll pane.
	    // One adapter instance is registered for clicks, drags and the wheel, so all three share
	    // its drag state.
	    documentPanel = (BufferedImagePanel) ComponentFactory.PANEL.configure(new BufferedImagePanel(), this, getLocal());       
		scrollPane =  ComponentFactory.PANEL.createScrollPane(this, getLocal(), documentPanel);	
		//create mouse listener
		PDFViewerMouseAdapter mouseAdapter = new PDFViewerMouseAdapter(this);
		documentPanel.addMouseListener(mouseAdapter);
		documentPanel.addMouseMotionListener(mouseAdapter);
		documentPanel.addMouseWheelListener(mouseAdapter);
		
		getContent().add(scrollPane, BorderLayout.CENTER);
	}

	@Override
	public void showPdfForEntity(Entity entity) throws CommandException
	{
		this.entity = entity;
		// A CommandException from producing the PDF propagates unwrapped, but entity has already
		// been replaced by then.
		File file = CreatePDF.getPDFForEntity(entity);

		try
		{
			// TODO: do not load again 
			if (document != null)
			    document.close();
            
			// The previous document was closed just above, so only one is held open at a time.
			document = PDDocument.load(file);
			pages = document.getDocumentCatalog().getAllPages();
			
			//set zoom to 100%
			setZoom(100);
                        //set first page
			setPage(0);
			
			// Before this, setPage(0) has rendered the first page, if there is one, at the new
			// zoom. It has to come after setZoom(100), because setZoom skips reload when the zoom
			// is already 100, and on the first load there is no current page for it to render.
			zoomIn.setEnabled(true);
			zoomOut.setEnabled(true);
			
			box.setEditable(true);
			box.setEnabled(true);
			
			// Paging starts on the first page, so only next can apply, and only when there is more
			// than one page.
			prevPage.setEnabled(false);
			if (pages.size() > 1)
			    nextPage.setEnabled(true);
			else
			    nextPage.setEnabled(false);
			
			print.setEnabled(true);
			save.setEnabled(true);
			send.setEnabled(true);
		}
		catch (Exception e)
		{
			// Failures from closing or loading are wrapped here. An IOException inside reload is
			// logged there and never reaches this.
			throw new CommandException(e);
		}
	}
	
	
    public BufferedImagePanel getDocumentPanel()
    {
        return documentPanel;
    }
    
    public JScrollPane getScrollPane()
    {
        return scrollPane;
    }
    
    /**
     * Snaps down to a step before adding. For a typed 125, floor gives 12, plus 1 is 13, so the
     * zoom becomes 130 rather than 135; setZoom then clamps.
     */
    public void zoomIn(int count)
    {
        setZoom((int)(Math.floor((double) zoom / ZOOM_STEP) + count) * ZOOM_STEP);
    }
    
    /**
     * Snaps up to a step before subtracting. From 125, ceil gives 13, minus 1 is 12, so the zoom
     * becomes 120.
     */
    public void zoomOut(int count)
    {
        setZoom((int)(Math.ceil((double) zoom / ZOOM_STEP) - count) * ZOOM_STEP);
    }
    
    private void setZoom(int newZoom)
    {
        // Clamps the request; for example 300 becomes 200 and 40 becomes 50.
        int oldZoom = zoom;
        zoom = Math.max(Math.min(newZoom, ZOOM_MAX), ZOOM_MIN);
        // Selecting the item can fire the combo box listener, which calls setZoom with the same
        // value. The comparison below keeps that from rendering twice.
        box.setSelectedItem(zoom + "%");
        
        if (oldZoom != zoom)
            reload();

        // Each button stays enabled only while a step in its direction remains.
        zoomIn.setEnabled(zoom != ZOOM_MAX);
        zoomOut.setEnabled(zoom != ZOOM_MIN);
    }
    
    private void nextPage()
    {
        // Moves by index from the current page. setPage ignores an index outside the list, so
        // paging past either end does nothing.
        setPage(pages.indexOf(currentPage) + 1);
    }
    
    private void prevPage()
    {
        setPage(pages.indexOf(currentPage) - 1);
    }
    
    private void setPage(int pageNumber)
    {
        if (pageNumber >= 0 && pageNumber < pages.size())
        {
            currentPage = pages.get(pageNumber);
            reload();
            
            // Button states are recomputed from the new index. With 3 pages, index 2 disables next
            // and enables previous.
            nextPage.setEnabled(pages.indexOf(currentPage) < pages.size() - 1);
            prevPage.setEnabled(pages.indexOf(currentPage) > 0);
        }
    }
    
    private void reload()
    {
        try
        {
            if (currentPage != null)
            {
                // The resolution is 96 dpi scaled by the zoom, so 150% gives 144 and 50% gives 48.
                // revalidate lets the scroll pane pick up the panel's new preferred size.
                documentPanel.reload(currentPage, Float.valueOf((zoom / 100F)* 96).intValue());
                documentPanel.repaint();
        
                documentPanel.revalidate();
            }
        }
        catch (IOException e)
        {
            // A failed render is only logged, and the panel keeps its previous image, because that
            // image is replaced only after rendering succeeds.
            log.error(e);
        }
    }
}
