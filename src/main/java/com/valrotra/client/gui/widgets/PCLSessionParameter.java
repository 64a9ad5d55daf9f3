/*
 * A session parameter inside a PCL that also writes the PCL's field presets into every command it
 * customizes.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

public class PCLSessionParameter extends SessionParameter implements IPCLWidget
{
   private IPCL pcl;

   @Override
   public void configure(IView view, CfgNode node, IPCL pcl) throws CfgException
   {
      this.pcl = pcl;
      configure(view, node);
   }

   @Override
   public Command customize(Command command)
   {
      // The session parameter customizes first, then the PCL adds presets; pcl is set only through
      // configure.
      return pcl.customize(super.customize(command));
   }
}
