/*
 * Swing option-pane UI delegate that shows an extra component, taken from a Pane, after the normal
 * message and gives it focus when the dialog opens. installComponents reads that component before
 * the base class builds its message area, so the overridden getMessage sees it, and
 * uninstallComponents clears it afterwards. An additionalComponent property change makes the
 * delegate tear down and rebuild its components.
 */
package com.valrotra.client.plaf;

import com.valrotra.client.gui.tools.Pane;
import com.jgoodies.looks.common.ExtButtonAreaLayout;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicOptionPaneUI;

public class PaneUI extends BasicOptionPaneUI {
    protected JComponent additionalComponent;

    /**
     * Uses ExtButtonAreaLayout for the buttons, with the border taken from the look-and-feel
     * defaults under OptionPane.buttonAreaBorder.
     */
    protected Container createButtonArea() {
        JPanel bottom = new JPanel();
        bottom.setBorder(UIManager.getBorder("OptionPane.buttonAreaBorder"));
        bottom.setLayout(new ExtButtonAreaLayout(true, 6));
        addButtonComponents(bottom, getButtons(), getInitialValueIndex());
        return bottom;
    }

    @Override
    protected void installComponents() {
        // The field must be set before super.installComponents runs, because that call builds the
        // message area from getMessage.
        if (this.optionPane instanceof Pane) {
            this.additionalComponent = ((Pane) this.optionPane).getAdditionalComponent();
        }
        super.installComponents();
    }

    @Override
    protected void uninstallComponents() {
        super.uninstallComponents();
        this.additionalComponent = null;
    }

    @Override
    protected Object getMessage() {
        Object message = super.getMessage();
        if (this.additionalComponent == null) {
            return message;
        }
        // An array message is copied into an array one slot longer with the extra component last,
        // so a two-element message becomes three elements and the original array is left
        // unchanged. A single message object becomes a two-element array of message and component.
        if (message instanceof Object[]) {
            Object[] oldMessage = (Object[]) message;
            Object[] newMessage = new Object[oldMessage.length + 1];
            for (int i = 0; i < oldMessage.length; i++) {
                newMessage[i] = oldMessage[i];
            }
            newMessage[newMessage.length - 1] = this.additionalComponent;
            return newMessage;
        }
        return new Object[]{message, this.additionalComponent};
    }

    @Override
    public void selectInitialValue(JOptionPane op) {
        super.selectInitialValue(op);
        // Runs after the base class has made its own focus choice, so the extra component ends up
        // with the initial focus.
        if (this.additionalComponent != null) {
            this.additionalComponent.requestFocus();
        }
    }

    @Override
    protected PropertyChangeListener createPropertyChangeListener() {
        return new BasicOptionPaneUI.PropertyChangeHandler() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                super.propertyChange(e);
                // The component is read only in installComponents, so a full uninstall and
                // reinstall is needed to show a new one; revalidate then lays the pane out again.
                if (e.getPropertyName().equals("additionalComponent")) {
                    PaneUI.this.uninstallComponents();
                    PaneUI.this.installComponents();
                    PaneUI.this.optionPane.revalidate();
                }
            }
        };
    }
}
