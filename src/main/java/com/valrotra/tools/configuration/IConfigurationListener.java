package com.valrotra.tools.configuration;

/**
 * Listener to be notified about modifications of a configuration.
 */
public interface IConfigurationListener {
  /**
   * Called when a node has been replaced.
   *
   * @param cfg The {@link IConfiguration} containing the replaced part.
   * @param replaced The replaced {@link CfgNode}.
   * @param replacement The new {@link CfgNode}.
   */
  void replaced(IConfiguration cfg, CfgNode replaced, CfgNode replacement);

  /**
   * Called when a node has been added.
   *
   * @param cfg The {@link IConfiguration} containing the parent.
   * @param parent The parent {@link CfgNode}.
   * @param added The added {@link CfgNode}.
   */
  void added(IConfiguration cfg, CfgNode parent, CfgNode added);

  /**
   * Called when a node has been removed.
   *
   * @param cfg The {@link IConfiguration} containing the parent.
   * @param parent The parent {@link CfgNode}.
   * @param removed The removed {@link CfgNode}.
   * @param oldIndex The index the deleted node was found at.
   */
  void removed(IConfiguration cfg, CfgNode parent, CfgNode removed, int oldIndex);

  /**
   * Called when the history has been reset.
   *
   * @param cfg The {@link IConfiguration configuration} affected.
   */
  void historyResetted(IConfiguration cfg);
}
