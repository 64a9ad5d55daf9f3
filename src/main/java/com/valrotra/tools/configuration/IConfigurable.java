package com.valrotra.tools.configuration;

/**
 * Interface for renewable configuration parts.
 * The given parameter must be checked for errors and then used to set up
 * internal structures.
 */
public interface IConfigurable {
  /**
   * Internally configures the extending instance with the given root.
   *
   * @param root The part to configure from.
   * @throws CfgException Whenever anything goes wrong while reading/using it.
   */
  void configure(CfgNode root) throws CfgException;

  /**
   * Provides the {@link CfgNode} used for configuring a {@link IConfigurable}`s state.
   *
   * @return  The node used.
   */
  CfgNode getCfgNode();
}
