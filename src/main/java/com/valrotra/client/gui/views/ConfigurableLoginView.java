/*
 * Builds a login view whose content is a vertically stacked logo and login form. initSettings
 * reads the optional logo from configuration before createContent lays the pieces out with
 * JGoodies forms. SelectionFocusAdapter is a focus listener that selects all text of a focused
 * text field.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

class ConfigurableLoginView extends AbstractLoginView {
    /**
     * Stays null when the configuration has no "image" child, so the icon label is then created
     * without an icon.
     */
    private Icon logoImage;
    

    

    
    public ConfigurableLoginView(IView parent, ViewDescription description) {
        super(parent, description);
    }

    public ConfigurableLoginView(IView parent, String name) {
        this(parent, new ViewDescription("login", name));
    }

    public ConfigurableLoginView(String name) {
        this(null, name);
    }

    @Override
    protected void initSettings(CfgNode node) {
        if(node.hasChild("image")) {
            // The image path comes from the "value" attribute of the "image" child node.
            logoImage = ResourceLoader.getInstance().loadImageIcon(node.getChild("image").getAttribute("value"), -1);
        }
    }
    

    
    @Override
    protected JPanel createContent() throws CfgException {
        JPanel contentPanel = ComponentFactory.PANEL.create(this, getLocal());
        
        JLabel iconLabel = ComponentFactory.LABEL.create(this, getLocal(), null, logoImage, JLabel.CENTER);
        // An X alignment of 0.5 centers the label and form horizontally when a box-style parent
        // lays them out.
        iconLabel.setAlignmentX(0.5f);

        // formPanel is inherited, and its form component must already exist when content is
        // created.
        JComponent loginPanel = formPanel.getFormComponent();
        loginPanel.setAlignmentX(0.5f);
        
        JPanel loginContainer = ComponentFactory.PANEL.create(this, getLocal());
        // Wrapping the form in a one-cell container of exactly getWidth() pixels fixes its width:
        // a width of 300 gives the column spec "300px".
        new DefaultFormBuilder(new FormLayout(getWidth()+"px", "d"), loginContainer).add(loginPanel, new CellConstraints().xy(1, 1));
        
        // The single column is centered, preferred-size and growing; rows are a 20px gap, the
        // logo, a 20px gap, then the login form, so the components go into rows 2 and 4.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("c:p:g", "20px, p, 20px, p"), contentPanel);
        builder.add(iconLabel, new CellConstraints().xy(1, 2));
        builder.add(loginContainer, new CellConstraints().xy(1, 4));
        
        return contentPanel;
    }
    
    /**
     * On focus gain it selects the whole text of a text component, so typing replaces the old
     * content; other components are ignored.
     */
    static class SelectionFocusAdapter extends FocusAdapter {
        @Override
        public void focusGained(FocusEvent e) {
            Component comp = e.getComponent();
            if(comp instanceof JTextComponent) {
                JTextComponent textComp = (JTextComponent) comp;
                textComp.setSelectionStart(0);
                textComp.setSelectionEnd(textComp.getText().length());
            }
        }
    }
}
