/*
 * A widget factory scoped to one PCL: it takes its configuration for the given widget type from
 * the global factory and builds the widgets that configuration defines. Any other widget it hands
 * to the global factory. Widgets that implement IPCLWidget are configured with this PCL.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.views.IView;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

class PCLWidgetFactory extends WidgetFactory
{
   private IWidgetFactory defaultFactory;
   private IPCL pcl;

   public PCLWidgetFactory(IPCL pcl, String widgetType) throws CfgException
   {
      super();
      this.pcl = pcl;
      this.defaultFactory = WidgetFactory.instance();
      CfgNode configuration = defaultFactory.getConfiguration(widgetType);
      // Without configuration for the type, this factory defines no widgets of its own and every
      // request falls through to the global factory.
      if (configuration != null)
         configure(configuration);
   }

   @Override
   public IWidget create(IView view, CfgNode node) throws CfgException
   {
      if (super.isWidget(node))
         return super.create(view, node);
      return defaultFactory.create(view, node);
   }

   @Override
   public IWidget create(IView view, String widgetType) throws CfgException
   {
      if (super.isWidget(widgetType))
         return super.create(view, widgetType);
      return defaultFactory.create(view, widgetType);
   }

   @Override
   public boolean isWidget(CfgNode node)
   {
      return super.isWidget(node) || defaultFactory.isWidget(node);
   }

   @Override
   protected void configure(IWidget widget, IView view, CfgNode node) throws CfgException
   {
      // PCL-aware widgets receive the PCL; all others get the standard configuration.
      if (widget instanceof IPCLWidget)
         ((IPCLWidget)widget).configure(view, node, pcl);
      else
         super.configure(widget, view, node);
   }
}
