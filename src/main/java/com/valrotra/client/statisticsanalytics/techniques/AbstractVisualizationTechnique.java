/*
 * Base Swing panel for visualization techniques that holds a name, a data handler and an optional
 * caption panel. Setting a handler runs the handler's processing, then the subclass's processData,
 * then refills the caption. paint clears to the background colour and draws data only once a
 * handler is present. Subclasses supply processData and fillCaptionPanel and override paintData,
 * whose default draws a red diagonal and the name.
 */
package com.valrotra.client.statisticsanalytics.techniques;

import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.statisticsanalytics.MappedAttributeData;
import com.valrotra.client.statisticsanalytics.VisualizationCaptionPanel;
import com.valrotra.client.statisticsanalytics.VisualizationData;
import com.valrotra.client.statisticsanalytics.VisualizationDataHandler;
import com.valrotra.client.statisticsanalytics.VisualizationEntry;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public abstract class AbstractVisualizationTechnique extends JPanel implements
		IVisualizationTechnique {

	private String name;
	private VisualizationDataHandler handler;
	protected VisualizationCaptionPanel caption;
	protected IView view;
	
	protected AbstractVisualizationTechnique(String name){
		this.name = name;
		setBackground(Color.WHITE);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void paint(Graphics g) {
		clearContent(g);

		if(!hasData()){
			return;
		}

		paintData(g);
	}

	protected void paintData(Graphics g) {
		g.setColor(Color.RED);
		g.drawLine(0, 0, getWidth(), getHeight());
		
		g.setColor(Color.BLACK);
		GuiTools.drawAAString(g, name, 0, getHeight() / 2);
	}
	
	@Override
	public JPanel getPanel() {
		return this;
	}
	
	/**
	 * The handler's processData runs before this technique's, so subclasses can read mapped data
	 * that is already prepared. Passing null counts as no data and only clears the caption.
	 */
	@Override
	public void setHandler(VisualizationDataHandler handler) {
		this.handler = handler;
		if(hasData()){
			handler.processData();
			processData();
			if(caption != null){
				caption.clear();
				this.fillCaptionPanel();
			}
		}else{
			if(caption != null){
				caption.clear();
			}
		}
	}
	
	protected abstract void fillCaptionPanel();
	protected abstract void processData();
	
	@Override
	public VisualizationDataHandler getHandler(){
		return handler;
	}
	
	protected boolean hasData(){
		return handler != null;
	}
	
	
	/**
	 * Needs a handler, so call it only when hasData() is true.
	 */
	protected VisualizationData getData(){
		return handler.getManager().getData();
	}
	
	@Override
	public void clearCaptionPanel(){
		if(caption != null){
			caption.clear();
		}
		// Once the reference is dropped, later setHandler calls stop clearing or refilling this
		// caption until createCaptionPanel is called again.
		caption = null;
	}
	
	@Override
	public VisualizationCaptionPanel createCaptionPanel(IView view){
		caption = new VisualizationCaptionPanel(view);
		return caption;
	}
	
	protected void clearContent(Graphics g){
		g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
	}
	
	protected <T> MappedAttributeData<T> getVisualData(String key){
		List<MappedAttributeData<T>> dataList = getData().getMappedData(key);
		// Returns the first mapped data for the key, or null when none is mapped.
		return dataList != null && !dataList.isEmpty() ? dataList.get(0) : null;
	}
	
	protected String getToolTipText(VisualizationEntry entry){
		if(entry.getHandle() != null && entry.getHandle().getEntity() != null){
			return entry.getHandle().getEntity().getDisplay();
		}
		return "<null>";
	}
	
	/**
	 * Builds an HTML tooltip with a count header when there is more than one entry, at most
	 * maxEntryLines entity names, and an ellipsis line when the list is cut short. For 5 entries
	 * and maxEntryLines 3, that gives the header, 3 names and the ellipsis, joined with <br>. A
	 * null or empty list yields null.
	 */
	protected String getToolTipText(List<VisualizationEntry> entries, int maxEntryLines){
		String ttt = null;
		if(entries != null && !entries.isEmpty()){
			// The capacity covers the entry lines plus the header and the ellipsis.
			ArrayList<String> lines = new ArrayList<String>(maxEntryLines + 2);
			
			if(entries.size() > 1){
				String elements = Translations.get("view.visualization.tooltip.elements", Integer.toString(entries.size()));
				lines.add(new StringBuffer("<b><u>").append(elements).append("</u></b>").toString());
			}
			
			for(int i = 0; i < entries.size() && i < maxEntryLines;i++){
				String entryStr = "<null>";
				EntityHandle handle = entries.get(i).getHandle();
				if(handle != null && handle.getEntity() != null){
					entryStr = handle.getEntity().getDisplay();
				}
				lines.add(entryStr);
			}
			
			if(entries.size() > maxEntryLines){
				lines.add("<sup><b>...</b></sup>");
			}
			
			ttt = StringUtils.getReadableList(lines, "<br>");
			
			ttt = new StringBuffer("<html>").append(ttt).append("</html>").toString();
		}
		
		return ttt;
	}

}
