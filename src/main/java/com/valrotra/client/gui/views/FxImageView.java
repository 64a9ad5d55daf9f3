/*
 * Shows one image, centered in a label inside a scroll pane that configure builds. configure must
 * therefore run before clear or setImage, which both use that label. setImage decodes the bytes at
 * once and hands the label update to SwingThreadRunner.invokeLater, as clear does.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Shows an image rendered by the server, such as the picture of a workflow that ShowWorkflowImage
 * puts here, centered and scrollable.
 */
public class FxImageView extends AbstractSimpleView implements IFxImageView
{
	private static Logger log = Logger.getLogger(FxImageView.class);

	private JLabel imageLabel;

	public FxImageView(String name)
	{
		// A view without a parent.
		this(null, name);
	}

	public FxImageView(IView parent, String name)
	{
		super(parent, new ViewDescription("fximageview", name));
	}

	@Override
	public void configure(CfgNode node) throws CfgException
	{
		super.configure(node);
		// in outline mode, no GUI is built
		if (isOutline())
		{
			return;
		}
		// Empty text, so the label shows only the icon.
		imageLabel = ComponentFactory.LABEL.create(this, getLocal(), "");
		imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		imageLabel.setVerticalAlignment(SwingConstants.CENTER);
		JScrollPane scroller = ComponentFactory.PANEL.createScrollPane(this, getLocal(), imageLabel);
		getContent().add(scroller, BorderLayout.CENTER);
	}

	@Override
	public void clear()
	{
		SwingThreadRunner.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				imageLabel.setIcon(null);
				imageLabel.setToolTipText(null);
			}
		});
	}

	@Override
	public void setImage(byte[] image, Entity entity, Command command)
	{
		// ImageIcon decodes the bytes and waits for loading, so an unreadable image shows as a
		// width of -1 or 0.
		final ImageIcon icon = new ImageIcon(image);
		// An image that cannot be decoded leaves the view empty.
		if (icon.getIconWidth() <= 0)
		{
			log.warn("unreadable image for " + entity + " from " + command);
			clear();
			return;
		}
		// Read now, outside the runnable; a null entity leaves the label without a tooltip.
		final String display = entity == null ? null : entity.getDisplay();
		SwingThreadRunner.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				imageLabel.setIcon(icon);
				imageLabel.setToolTipText(display);
			}
		});
	}
}
