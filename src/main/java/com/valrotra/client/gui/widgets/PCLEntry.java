/*
 * Holds the settings of one configured entry. The main "command" child, and the "command" of each
 * optional "extended" and "help" child, each come with their own transformer and validator. Only
 * the main command node is turned into a Command, using the entry's perspective. loadEntries makes
 * one entry per "entry" child, and EMPTY_ENTRY is a shared instance whose fields are all null.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.kernel.Command;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.translator.Translations;

/*
 * Data class to hold the configuration for a single PCL Entry
 */
class PCLEntry {
  public static final String ENTRY_ELEMENT = "entry";

  private String perspective;
  private Command command;
  private String fieldHelp;

  private CfgNode commandNode;
  private ITransformer transformer;
  private IValidator validator;

  private CfgNode extendedCommandNode;
  private ITransformer extendedTransformer;
  private IValidator extendedValidator;

  private CfgNode helpCommandNode;
  private ITransformer helpTransformer;
  private IValidator helpValidator;

  /**
   * perspective is assigned first because loadCommandIfAny reads the field. A missing "extended"
   * or "help" child leaves its node, transformer and validator null.
   */
  public PCLEntry(CfgNode node, String perspective) {
    this.perspective = perspective;
    fieldHelp = Translations.get(node.getAttribute("fieldHelp", null));

    commandNode = CfgTools.getChild(node, "command");
    transformer = loadTransformer(node);
    validator = loadValidator(node);

    CfgNode extended = CfgTools.getChild(node, "extended");
    extendedCommandNode = getCommandNode(extended);
    extendedTransformer = loadTransformer(extended);
    extendedValidator = loadValidator(extended);

    CfgNode help = CfgTools.getChild(node, "help");
    helpCommandNode = getCommandNode(help);
    helpTransformer = loadTransformer(help);
    helpValidator = loadValidator(help);

    command = loadCommandIfAny(commandNode);
  }

  /**
   * Returns null when there is no node or no transformer child. A transformer element without a
   * class attribute gives IDENTITY; otherwise the factory loads the named class.
   */
  private static ITransformer loadTransformer(CfgNode node) {
    if (node == null) return null;
    if (!node.hasChild("transformer")) return null;

    CfgNode t = node.getChild("transformer");
    if (!t.hasAttribute("class")) return TransformerAndValidatorFactory.IDENTITY;

    return TransformerAndValidatorFactory.loadTransformer(t);
  }

  /**
   * Works like loadTransformer: null when absent, NEVER_FAIL for a validator element without a
   * class attribute, otherwise the factory's result.
   */
  private static IValidator loadValidator(CfgNode node) {
    if (node == null) return null;
    if (!node.hasChild("validator")) return null;

    CfgNode v = node.getChild("validator");
    if (!v.hasAttribute("class")) return TransformerAndValidatorFactory.NEVER_FAIL;

    return TransformerAndValidatorFactory.loadValidator(v);
  }

  private static CfgNode getCommandNode(CfgNode keyNode) {
    return keyNode == null ? null : keyNode.getChild("command");
  }

  /**
   * Returns null for a null node; otherwise loads the command with true as the second argument and
   * this entry's perspective.
   */
  private Command loadCommandIfAny(CfgNode commandNode) {
    return commandNode != null ? CommandElementLoader.getCommand(commandNode, true, perspective) : null;
  }

  /**
   * Every field stays null, so toString gives "<null>" and all getters return null.
   */
  public PCLEntry() {
    //null entry
  }

  public String getPerspective() {
    return perspective;
  }

  public Command getCommand() {
    return command;
  }

  public CfgNode getCommandNode() {
    return commandNode;
  }

  public CfgNode getExtendedCommandNode() {
    return extendedCommandNode;
  }

  public CfgNode getHelpCommandNode() {
    return helpCommandNode;
  }

  public String getFieldHelp() {
    return fieldHelp;
  }

  public ITransformer getExtendedTransformer() {
    return extendedTransformer;
  }

  public IValidator getExtendedValidator() {
    return extendedValidator;
  }

  public ITransformer getHelpTransformer() {
    return helpTransformer;
  }

  public IValidator getHelpValidator() {
    return helpValidator;
  }

  public ITransformer getTransformer() {
    return transformer;
  }

  public IValidator getValidator() {
    return validator;
  }

  /**
   * Shows the command's display text, or "<null>" when no command was loaded.
   */
  public String toString() {
    return command == null ? "<null>" : command.getConfiguration().getDisplay();
  }

  public static final PCLEntry EMPTY_ENTRY = new PCLEntry();

  /**
   * Keeps the order of the "entry" children. A node with none of them gives an empty array.
   */
  public static PCLEntry[] loadEntries(CfgNode node, String perspective) {
    CfgNode[] nodes = node.getChildren(ENTRY_ELEMENT);
    PCLEntry entries[] = new PCLEntry[nodes.length];

    for (int i=0; i < nodes.length; i++) {
      entries[i] = new PCLEntry(nodes[i], perspective);
    }
    return entries;
  }
}
