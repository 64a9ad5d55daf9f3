package com.valrotra.tools.configuration;

import java.io.Serializable;

/**
 * The three type constants are used by ConfigurationFactory as origin prefixes joined with ":::".
 */
public interface IConfiguration extends Serializable {
  /**
   * Used to indicate whether a configuration is derived from evaluating a
   * directory.
   */
  String DIRECTORY = "directory";
  /**
   * Used to indicate whether a configuration is derived from evaluating a
   * jar/zip archive.
   */
  String JAR = "jar";
  /**
   * Used to indicate whether a configuration is derived from evaluating a
   * single file.
   */
  String FILE = "file";
  /**
   * Marker indicating the current pointer.
   */
  String CURRENT_POINTER_INDICATOR = "<-";

  /**
   * Returns {@code true} if the configuration consists of a single layer.
   *
   * @return see description...
   */
  boolean isSingleLayer();

  /**
   * This handles the root configuration element holding settings and
   * structure.
   *
   * @return The root node.
   */
  RootNode getRoot();

  /**
   * Returns the root of the top layer of this configuration. In case of
   * no merges at all this will be the same as the instances root returned by
   * {@link IConfiguration#getRoot()}.
   *
   * @return A node derived of {@link RootNode}.
   */
  RootNode getTopLayerRoot();

  /**
   * Provides the description of the source this configuration is built from.
   *
   * @return The source descriptor.
   */
  String getOrigin();

  /**
   * Retrieves the origin of the given node within this configuration.
   *
   * @param cfgNode Any node contained in the underlying configuration.
   * @return The origin of the given node.
   */
  String getOrigin(CfgNode cfgNode);

  /**
   * Gets the <b>top</b> layer's origin.
   *
   * @return The origin of the top layer.
   */
  String getTopLayerOrigin();

  /**
   * If the given {@link CfgNode} is being added during merging of information,
   * this will be <code>true</code>.
   * If it has been part of the same file/source when loading it, this will be
   * <code>false</code>.
   *
   * @param cfgNode The {@link CfgNode} to check.
   * @return See description.
   */
  boolean isInMerged(CfgNode cfgNode);

  /**
   * Checks whether the given reference can be resolved.
   *
   * @param reference The reference to check.
   * @return {@code true} if the reference can be resolved.
   */
  boolean canResolve(String reference);

  /**
   * Resolves a reference of this configuration.
   *
   * @param reference The reference to resolve.
   * @return The node addressed by the reference.
   */
  CfgNode resolve(String reference);

  /**
   * Merges the data of the given configuration into this one.
   *
   * @param toBeReferenced The configuration to merge.
   * @throws CfgException If merging fails.
   */
  void merge(IConfiguration toBeReferenced) throws CfgException;

  /**
   * Will resolve any references within the current configuration.
   *
   * @throws CfgException If resolving fails.
   */
  void resolveReferences() throws CfgException;

  /**
   * Prepares the current configuration for use at client runtime.
   */
  void cleanupForClientRuntime();
}
