/*
 * Defines a configuration exception for a file that could not be modified; each constructor passes
 * its arguments unchanged to the matching CfgException constructor, with or without a message, a
 * cause and the CfgNode involved.
 */
package com.valrotra.tools.configuration;

/**
 * Indicates that a file of a configuration could not be modified.
 */
public class FileNotModifyableException extends CfgException {
  public FileNotModifyableException() {
    super();
  }

  public FileNotModifyableException(String s) {
    super(s);
  }

  public FileNotModifyableException(Throwable throwable) {
    super(throwable);
  }

  public FileNotModifyableException(String s, Throwable throwable) {
    super(s, throwable);
  }

  /**
   * These overloads hand the triggering node to CfgException, which receives it along with any
   * message or cause.
   */
  public FileNotModifyableException(CfgNode triggerNode) {
    super(triggerNode);
  }

  public FileNotModifyableException(CfgNode triggerNode, String s) {
    super(triggerNode, s);
  }

  public FileNotModifyableException(CfgNode triggerNode, Throwable throwable) {
    super(triggerNode, throwable);
  }

  public FileNotModifyableException(CfgNode triggerNode, String s, Throwable throwable) {
    super(triggerNode, s, throwable);
  }
}
