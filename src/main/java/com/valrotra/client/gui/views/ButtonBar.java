/*
 * Shows a right-aligned row of command buttons, optionally preceded by a customizer component,
 * configured from a buttons element. configure loads the commands and calls setButtons, which
 * rebuilds the button panel and then calls setCustomizer(null). setCustomizer rebuilds the content
 * on the Swing thread, placing the customizer and the button panel in a scroll pane.
 * setDockableFrame later sizes the frame to the content's preferred size. initContext turns off
 * docking and hides the frame title bar.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.swing.SimpleScrollPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

class ButtonBar extends AbstractSimpleView implements IButtonBar {
    private static Logger log = Logger.getLogger(ButtonBar.class);

    /**
     * Replaced and read on the Swing thread in setCustomizer; the old customizer is dismissed when
     * it is replaced and when the bar is dismissed.
     */
    private Customizer customizer;
    /**
     * Null until the first setButtons, which getButtons, enableButtons and disableButtons rely on.
     */
    private JPanel buttonPanel;
    /**
     * Holds only the commands loaded from configuration; setButtons with other commands does not
     * change it.
     */
    private Command[] configuredCommands = new Command[0];
    
    public ButtonBar(String name) {
        this(null,name);
    }

    public ButtonBar(IView parent, String name) {
        super(parent,new ViewDescription("buttonbar",name));
    }

    @Override
    public void configure(CfgNode node) throws CfgException {
        super.configure(node);
        if(isOutline()) {
            return;
        }
        if (node.hasChild("button")) {
            throw new CfgException(node, "Usage of <button command=.../> elements no longer supported, use <buttons><command command=...>...</buttons>");
        }
        if (node.hasChild("buttons")) { 
            configuredCommands = CommandElementLoader.loadCommands(node.getChild("buttons"), getPerspective().getPerspectiveName(), "command");
        } else {
            log.debug("Missing <buttons> element in configuration of buttonbar ::: "+this);
        }
        setButtons(configuredCommands);
        getContent().setBorder(BorderFactory.createMatteBorder(2,0,2,0,GuiGetter.getColor(this,getLocal(),"view-background")));
    }

    @Override
    public void setDockableFrame(final DockableFrame frame) {
        super.setDockableFrame(frame);
        SwingThreadRunner.invokeLater(new Runnable() {
            @Override
            public void run() {
                Dimension preferredSize = getContent().getPreferredSize();
                frame.setDockedHeight(preferredSize.height);
                frame.setDockedWidth(preferredSize.width);
                frame.setPreferredSize(preferredSize);
                frame.setSize(preferredSize);
                if(log.isDebugEnabled()) {
                    log.debug("set width/height for "+ButtonBar.this+" to "+preferredSize);
                }
            }
        });
    }
    
    @Override
    public void setButtons(Command[] commands) {
        for (Command command : commands) {
            command.getParameter().setParameter("IButtonBar",new WeakReference<IButtonBar>(this));	
        }
        if(buttonPanel != null) {
            buttonPanel.removeMouseListener(getViewBackgroundMouseHandler());
        }
        // The content stays empty until setCustomizer's runnable adds the new panel back on the
        // Swing thread.
        getContent().removeAll();
        ButtonBarBuilder buttonBarBuilder = new ButtonBarBuilder();
        buttonBarBuilder.addGlue(); 
        for (Command command : commands) {
            buttonBarBuilder.addRelatedGap();
            buttonBarBuilder.addGridded(ComponentFactory.BUTTON.create(this,getLocal(),command.getAction()));
        }
        buttonBarBuilder.addRelatedGap();
        buttonPanel = buttonBarBuilder.getPanel();
        ComponentFactory.PANEL.configure(buttonPanel, this,getLocal());
        buttonPanel.addMouseListener(getViewBackgroundMouseHandler());
        setCustomizer(null);
    }
    
    private List<JButton> getButtons() {
        // Only JButton children are kept, which skips the glue and gap components the builder
        // added.
        Component[] comps = buttonPanel.getComponents();
        List<JButton> buttons = new ArrayList<JButton>(comps.length);
        for (Component comp : comps) {
            if (comp instanceof JButton) {
                buttons.add((JButton)comp);
            }
        }
        return buttons;
    }
    
    @Override
    public void enableButtons() {
        List<JButton> buttons = getButtons();
        for (JButton button : buttons) {
            button.setEnabled(button.getAction().isEnabled());
        }
    }

    @Override
    public void disableButtons() {
        List<JButton> buttons = getButtons();
        for (JButton button : buttons) {
            button.setEnabled(false);
        }
    }

    @Override
    protected void initContext() throws CfgException {
        super.initContext();
        context.disableAllDocking();
        context.setShowTitleBar(false);
        context.setInitMode(4);
        context.setInitSide(2);
        context.setInitIndex(0);
    }

    @Override
    public void dismiss() {
        if(customizer != null) {
            customizer.dismiss();
        }
        super.dismiss();
    }

    @Override
    public void setCustomizer(final Customizer customizer) {
        SwingThreadRunner.invokeLater(new Runnable() {
            @Override
            public void run() {
                if(getCustomizer() != null) {
                    getCustomizer().dismiss();
                }
                ButtonBar.this.customizer = customizer;
                // rebuild content
                JPanel buttonBarPanel = ComponentFactory.PANEL.create(ButtonBar.this, getLocal());
                SimpleScrollPane scrollPane = ComponentFactory.PANEL.createSimpleScrollPane(ButtonBar.this, getLocal(), buttonBarPanel);
                getContent().removeAll();
                FormLayout f = new FormLayout("f:p:g, p", "p:g");
                DefaultFormBuilder builder = new DefaultFormBuilder(f, buttonBarPanel);
                CellConstraints cc = new CellConstraints();
                
                if(getCustomizer() != null) {
                    builder.add(customizer.getComponent(), cc.xy(1,1,"fill, fill"));
                }
                builder.add(buttonPanel, cc.xy(2,1,"fill, center"));
                getContent().add(scrollPane, BorderLayout.CENTER);
                getContent().revalidate();
                getContent().repaint();
            }
        });
    }

    @Override
    public Customizer getCustomizer() {
        return customizer;
    }

    @Override
    public Command[] getConfiguredCommands() {
        return configuredCommands;
    }
}
