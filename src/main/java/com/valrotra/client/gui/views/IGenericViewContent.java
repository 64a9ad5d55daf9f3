/*
 * Pluggable content for a generic view. It builds its component from a configuration node for its
 * parent view, receives commands through invoke and activate, reports whether it is valid, and can
 * restore its component or be closed.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.configuration.CfgNode;

import java.awt.Component;

public interface IGenericViewContent
{

   public Component generateComponent(IGenericView parent, CfgNode content) throws CommandException;

   public void invoke(Command command, CommandContext context) throws CommandException;

   public void close();

   public void activate(Command command, CommandContext context) throws CommandException;

   public boolean isValid();

   public void restoreComponent();

}
