/*
 * Builds and wires the text field that holds a command parameter for an IPCL panel. configure must
 * run first: it creates a HistoryJText whose parameter provider asks the pcl for a command built
 * from its current entry, loads the transformer and validator, and registers this widget with the
 * pcl. Pressing Enter in the field calls pcl.buttonClicked, and each document edit asks the pcl to
 * refresh its button state. setValidationError paints the field red until the next edit.
 * Background changes go through the UI settings provider when one exists.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.IInputUISettingsProvider;
import com.valrotra.client.gui.IParameterProvider;
import com.valrotra.client.gui.dialog.HistoryJText;
import com.valrotra.client.gui.dialog.fields.CopyAndPastePopupAddon;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Represents the command parameter.
 */
public class PCLCommandParameter extends AbstractPCLWidget implements IFocusOwner {
  protected HistoryJText parameterText;
  private ITransformer transformer;
  private IValidator validator;
  private String fieldHelp;
  private ILocal local;
  private boolean clearOnSelectionChange;
  protected IInputUISettingsProvider uiSettingsProvider;

  @Override
  public void configure(IView view, CfgNode node, final IPCL pcl) throws CfgException {
    // super.configure runs first, so that getView used later by configureFieldHelp is ready; local
    // is then needed by both ComponentFactory calls below.
    super.configure(view, node, pcl);

    local = getMergedLocal(node);

    AttributeKey key = AttributeKey.getInstance(getHistoryName(node), "common");
    // Falls back to defaultValue in three cases: no pcl, no current entry, or no command built
    // from the entry's command node with an empty parameter. Otherwise it answers from that
    // command's parameters.
    IParameterProvider parameterProvider =
        new IParameterProvider() {
          @Override
          public String getParameter(String name, String defaultValue) {
            if (pcl == null) {
              return defaultValue;
            }
            if (pcl.getCurrentEntry() == null) {
              return defaultValue;
            }
            Command c = pcl.createParametrizedCommand(pcl.getCurrentEntry().getCommandNode(), "");
            if (c == null) {
              return defaultValue;
            }
            return c.getParameter().getParameter(name, defaultValue);
          }
        };
    int maxLength =-1;
    parameterText =
        new HistoryJText(
            key, Getter.getIntAttribute(node, "columns", 20), "", "", maxLength, parameterProvider) {
          public void setBackground(Color bg) {
            super.setBackground(bg);
          }
        };
    ComponentFactory.TEXT.configure(parameterText, view, local);
    transformer = TransformerAndValidatorFactory.loadTransformer(CfgTools.getChild(node, "transformer"));
    validator = TransformerAndValidatorFactory.loadValidator(CfgTools.getChild(node, "validator"));

    // The current field value is the default, so a node without the attribute leaves it false on a
    // first configure.
    clearOnSelectionChange = Getter.getBooleanAttribute(node, "clearOnSelectionChange", clearOnSelectionChange);
    fieldHelp = Translations.get(node.getAttribute("fieldHelp", null));
    // History is on unless the node sets history to false; only then are history list actions
    // propagated.
    if (!Getter.getBooleanAttribute(node, "history", true)) {
      parameterText.setHistoryEnabled(false);
    } else {
      parameterText.setPropagateHistoryListAction(true);
    }

    parameterText.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Enter fires the command unless the button wants a non-empty parameter and the field
            // is empty. For example, with that flag set and text "", nothing happens.
            if (!pcl.getCommandButton().isDisableIfParameterFieldEmpty()
                || !pcl.getParameterText().isEmpty()) {
              pcl.buttonClicked();
            }
          }
        });
    parameterText
        .getDocument()
        .addDocumentListener(
            new DocumentListener() {
              // Insert, remove and attribute changes all refresh the button state, but only when
              // the button's enabled state depends on the field being empty.
              public void insertUpdate(DocumentEvent e) {
                if (pcl.getCommandButton().isDisableIfParameterFieldEmpty()) {
                  pcl.updateButtonState();
                }
              }

              public void removeUpdate(DocumentEvent e) {
                if (pcl.getCommandButton().isDisableIfParameterFieldEmpty()) {
                  pcl.updateButtonState();
                }
              }

              public void changedUpdate(DocumentEvent e) {
                if (pcl.getCommandButton().isDisableIfParameterFieldEmpty()) {
                  pcl.updateButtonState();
                }
              }
            });

    // Registers after the listeners are in place, so the pcl can read and fill this field.
    pcl.setCommandParameter(this);

    CopyAndPastePopupAddon.install(parameterText, null, view);

    uiSettingsProvider = ComponentFactory.createUISettingsProvider(view, local, this);
    parameterText.addFocusListener(uiSettingsProvider);
    parameterText.setUISettingsProvider(uiSettingsProvider);
    // Stores the background as configured, before any validation colour is applied.
    if (uiSettingsProvider != null) {
      uiSettingsProvider.storeComponentBackground(parameterText.getBackground());
    }
  }

  /**
   * Nodes without the attribute all get the key "historyname" in the "common" scope and so share
   * one history.
   */
  private static String getHistoryName(CfgNode node) {
    return node.getAttribute("historyname", "historyname");
  }

  @Override
  public JComponent getComponent() {
    return parameterText;
  }

  public boolean isClearOnSelectionChange() {
    return clearOnSelectionChange;
  }

  public String getText() {
    return parameterText.getText();
  }

  public void setText(String text) {
    parameterText.setText(text);
  }

  /**
   * Field help set on the entry wins over the widget's own; when both are null an empty string is
   * passed.
   */
  public void configureFieldHelp(PCLEntry entry) {
    String fh = entry.getFieldHelp() == null ? fieldHelp : entry.getFieldHelp();
    ComponentFactory.configureFieldHelp(parameterText, getView(), local, fh == null ? "" : fh);
    parameterText.invalidate();
    parameterText.repaint();
  }

  private boolean validationError = false;

  /**
   * Keeps the background from before this call and restores it on the first insert, remove or
   * change. The listener then removes itself, so it restores the colour only once.
   */
  public void setValidationError() {
    final Color color = parameterText.getBackground();
    validationError = true;
    setBackgroundColor(Color.RED);
    parameterText
        .getDocument()
        .addDocumentListener(
            new DocumentListener() {
              private void clearValidationError() {
                validationError = false;
                setBackgroundColor(color);
                parameterText.getDocument().removeDocumentListener(this);
              }

              public void changedUpdate(DocumentEvent arg0) {
                clearValidationError();
              }

              public void insertUpdate(DocumentEvent arg0) {
                clearValidationError();
              }

              public void removeUpdate(DocumentEvent arg0) {
                clearValidationError();
              }
            });
  }

  /**
   * With a settings provider, the provider is told the new colour; without one, the field is
   * painted directly.
   */
  private void setBackgroundColor(Color color) {
    if (uiSettingsProvider != null) {
      uiSettingsProvider.setComponentBackground(color);
    } else {
      parameterText.setBackground(color);
    }
  }

  public ITransformer getTransformer() {
    return transformer;
  }

  public IValidator getValidator() {
    return validator;
  }

  /**
   * Focus is indicated only while the field is editable.
   */
  public boolean indicateFocus() {
    return parameterText.isEditable();
  }

  public boolean ownsFocus() {
    return parameterText.hasFocus();
  }

  public boolean isValidationError() {
    return validationError;
  }

  /**
   * Always false, so this widget never reports itself as required.
   */
  @Override
  public boolean isRequired() {
    return false;
  }

  /**
   * Paints the field directly, without going through the settings provider.
   */
  @Override
  public void doSetComponentBackgroundColor(Color color) {
    parameterText.setBackground(color);
  }
}
