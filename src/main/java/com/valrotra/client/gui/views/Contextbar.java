/*
 * Builds a context bar view from configuration: one required root widget in the center, an
 * optional east widget and an optional west widget. Unless the west widget is already a
 * recognition feature, a recognition feature widget is generated at the far west, and this can be
 * turned off. The four widget fields filled by configure are the ones dismiss and
 * updateComponentTreeUI later walk, each guarded against null. initContext sets the docking frame
 * options.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.widgets.IWidget;
import com.valrotra.client.gui.widgets.WidgetFactory;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.NodeFilter;
import com.jidesoft.swing.SimpleScrollPane;

import java.awt.BorderLayout;

import javax.swing.JPanel;

class Contextbar extends AbstractSimpleView {



	/**
	 * Root widget, placed in the center, optionally inside a scroll pane.
	 */
	protected IWidget widget;
	protected IWidget east;
	/**
	 * Set only when configure creates the feature itself, never when the west widget already is
	 * one.
	 */
	protected IWidget generatedRecognitionFeature;
	protected IWidget west;

	/**
	 * Optional command plugin setting; when false, no recognition feature is generated even if the
	 * west widget is not one.
	 */
	@CommandPlugin(required = false)
	protected Boolean generateRecognitionFeature = true;

	public Contextbar(String name) {
		this(null, name);
	}

	public Contextbar(IView parent, ViewDescription description) {
		super(parent, description);
	}

	public Contextbar(IView parent, String name) {
		super(parent, new ViewDescription("contextbar", name));
	}

	@Override
	public void configure(CfgNode node) throws CfgException {
		super.configure(node);
		// An outline view builds no widgets, so all widget fields stay null.
		if (this.isOutline()) {
			return;
		}
		CfgNode widgetNode;
		widgetNode = getSingleWidgetNode(node, "Must have exactly one root widget");
		widget = WidgetFactory.instance().create(this, widgetNode);

		// The "scrollpane" attribute defaults to true when absent.
		boolean scrollPane = Getter.getBooleanAttribute(node, "scrollpane", true);
		if (scrollPane) {
			SimpleScrollPane scroller = ComponentFactory.PANEL.createSimpleScrollPane(this, getLocal(), widget.getComponent());
			getContent().add(scroller, java.awt.BorderLayout.CENTER);
		} else {
			getContent().add(widget.getComponent(), java.awt.BorderLayout.CENTER);
		}

		if (node.hasChild("east")) {
			CfgNode eastWidgetNode = getSingleWidgetNode(node.getChild("east"), "Must have exactly one east widget");
			east = WidgetFactory.instance().create(this, eastWidgetNode);
			getContent().add(east.getComponent(), java.awt.BorderLayout.EAST);
		}

		if (node.hasChild("west")) {
			CfgNode westWidgetNode = getSingleWidgetNode(node.getChild("west"), "Must have exactly one west widget");
			// The west widget is not added here, because its placement depends on whether a
			// recognition feature is generated below.
			west = WidgetFactory.instance().create(this, westWidgetNode);
		}

		// a recognition feature is generated unless the west widget already is one
		boolean wouldCreateRecognitionFeature = false;
		
		if(west == null) {
			wouldCreateRecognitionFeature = true;
		} else {	
			// The check uses the class registered for "recognitionfeature", so subclasses of that
			// widget also count as a feature.
			Class featureClass = WidgetFactory.instance().getWidgetClass("recognitionfeature"); 
			if( ! featureClass.isAssignableFrom(west.getClass())) {
				wouldCreateRecognitionFeature = true;
			}
		}
		
		if(wouldCreateRecognitionFeature && generateRecognitionFeature ) {
			generatedRecognitionFeature = WidgetFactory.instance().create(this, "recognitionfeature");
		}

		if (west != null) {
			if (generatedRecognitionFeature != null) {
				// Helper panel keeps the generated feature at the far left with the configured
				// west widget to its right, both in the WEST region.
				JPanel helperPanel = ComponentFactory.PANEL.create(this, getLocal(), new BorderLayout());
				helperPanel.add(generatedRecognitionFeature.getComponent(), java.awt.BorderLayout.WEST);
				helperPanel.add(west.getComponent(), java.awt.BorderLayout.CENTER);
				getContent().add(helperPanel, java.awt.BorderLayout.WEST);
			} else {
				getContent().add(west.getComponent(), java.awt.BorderLayout.WEST);
			}
		} else {
			if (generatedRecognitionFeature != null) {
				getContent().add(generatedRecognitionFeature.getComponent(), java.awt.BorderLayout.WEST);
			}
		}
	}

	/**
	 * Returns the only child that the widget factory recognizes as a widget; throws CfgException
	 * if there are none or more than one, with the view's configuration node appended to the
	 * message.
	 */
	private CfgNode getSingleWidgetNode(CfgNode node, String message) throws CfgException {
		CfgNode[] widgets = node.getChildren(new NodeFilter() {
			public boolean accepts(CfgNode node) {
				return getManager().getWidgetFactory().isWidget(node);
			}
		});
		if (widgets.length != 1) {
			throw new CfgException(message + ":\n" + CfgTools.toString(cfgNode));
		}
		return widgets[0];
	}

	@Override
	public void dismiss() {
		// The dismiss hooks run before any widget is dismissed, and super.dismiss runs last, after
		// all child widgets.
		executeOnDismiss();
		if (widget != null) {
			widget.dismiss();
		}
		if (generatedRecognitionFeature != null) {
			generatedRecognitionFeature.dismiss();
		}
		if (east != null) {
			east.dismiss();
		}
		if (west != null) {
			west.dismiss();
		}
		super.dismiss();
	}

	@Override
	public void updateComponentTreeUI() {
		if (widget != null) {
			widget.updateComponentTreeUI();
		}
		if (generatedRecognitionFeature != null) {
			generatedRecognitionFeature.updateComponentTreeUI();
		}
		if (east != null) {
			east.updateComponentTreeUI();
		}
		if (west != null) {
			west.updateComponentTreeUI();
		}
		super.updateComponentTreeUI();
	}



	@Override
	protected void initContext() throws CfgException {
		super.initContext();
		// Auto-hide, docking and floating are enabled only when the view is not nested in a
		// subcomposite; the remaining settings apply in both cases.
		if (!ViewUtils.isInSubcomposite(this)) {
			context.setAutoHidable(true);
			context.setDockable(true);
			context.setFloatable(true);
		}
		context.setMaximizable(false);
		context.setShowTitleBar(false);
		context.setTabbable(false);
		context.setHidable(false);
		context.setInitMode(4);
		context.setInitSide(4);
		context.setInitIndex(0);
	}


}
