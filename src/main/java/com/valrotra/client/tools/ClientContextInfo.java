/*
 * Identifies a client-context slot by name, either global or bound to one view in one perspective.
 * It derives the session keys under which the slot's object and display text are stored. Instances
 * come from static factories: from a command parameter that is ready-made or a configuration node,
 * from a clientcontext node, or directly from names and a view. Global slots key on the name
 * alone. View-bound slots add the view type, view name and perspective, so equal names in
 * different views stay apart.
 */
package com.valrotra.client.tools;

import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.Getter;

public class ClientContextInfo {

   private String context;
   private boolean global;
   private ViewDescription description;
   private String perspectiveName;

   public static ClientContextInfo get(CommandContext context) {
      return get(context, ClientContextConstants.CLIENT_CONTEXT_INFO_PARAMETER);
   }
   
   /**
    * Throws CfgRuntimeException when the parameter is absent or of any other type, since null
    * fails both instanceof checks.
    */
   public static ClientContextInfo get(CommandContext context, String parameterName) {
      Object info = context.getCommandParameter().getParameter(parameterName);
      if (info instanceof ClientContextInfo) {
         return (ClientContextInfo) info;
      } else if (info instanceof CfgNode) {
         CfgNode parameterNode = (CfgNode) info;
         CfgNode clientContextNode = parameterNode.getChild(ClientContextConstants.CLIENTCONTEXT_ELEMENT);
         return get(clientContextNode, context);
      } else {
         throw new CfgRuntimeException("parameter is neither ClientContextInfo nor CfgNode");
      }
   }
   
   public static ClientContextInfo get(CfgNode clientContextNode, CommandContext context) {
      String contextName = clientContextNode.getAttribute("name", null);
      if (contextName == null) {
         return null;
      }
      // The global attribute defaults to true, so a context is global unless the node says
      // otherwise. A node without a name yields null.
      boolean global = Getter.getBooleanAttribute(clientContextNode, ClientContextConstants.GLOBAL, true);
      if (global) {
         return get(contextName);
      } else {
         IView view = getView(context);
         return get(contextName, view);
      }
   }
   
   /**
    * Uses the command's target view when the command configures a target, otherwise the view of
    * the command's entity handle.
    */
   private static IView getView(CommandContext context) {
      if (context.getCommandConfiguration().getTargetDescription() != null) {
         return context.getTargetView(false);
      }
      return context.getEntityHandle().getEntityView();
   }
   
   public static ClientContextInfo get(String context) {
      return new ClientContextInfo(context);
   }
   
   public static ClientContextInfo get(String context, IView view) {
      return get(
            context,
            view.getDescription(),
            view.getPerspective().getPerspectiveName()  
            );
   }
   
   public static ClientContextInfo get(
         String context,
         ViewDescription description,
         String perspectiveName
   ) {
      return new ClientContextInfo(context, description, perspectiveName);
   }
   
   private ClientContextInfo(String context) {
      this(context, true, null, null);
   }
   
   private ClientContextInfo(
      String context,
      ViewDescription description,
      String perspectiveName
   ) {
      this(context, false, description, perspectiveName);
   }

   private ClientContextInfo(
      String context,
      boolean global,
      ViewDescription description,
      String perspectiveName
   ) {
      super();
      this.context = context;
      this.global = global;
      this.description = description;
      this.perspectiveName = perspectiveName;
   }

   public static ClientContextInfo[] getClientContextInfos(CfgNode node, CommandContext context) {
      if (node == null) {
         return null;
      }
      CfgNode[] children = node.getChildren(ClientContextConstants.CLIENTCONTEXT_ELEMENT);
      // Returns null for a null node but an empty array when no clientcontext children exist.
      // Entries are null for children without a name.
      if (children == null || children.length == 0) {
         return new ClientContextInfo[0];
      }
      ClientContextInfo[] infos = new ClientContextInfo[children.length];
      for (int i=0; i<children.length; i++) {
         CfgNode child = children[i];
         infos[i] = get(child, context);
      }
      return infos;
   }
   
   public String getContext() {
      return context;
   }
   public boolean isGlobal() {
      return global;
   }
   public ViewDescription getDescription() {
      return description;
   }
   public String getPerspectiveName() {
      return perspectiveName;
   }
   
   private String getKey() {
      if (global) {
         return context;
      } else {
         // For example, context orders in a view of type T named main under perspective P gives
         // orders(T:::main@P).
         return context + "(" + description.getType() + ":::" + description.getName() + "@" + perspectiveName + ")";
      }
   }
   
   public String getObjectKey() {
      return getKey() + ".Object";
   }
   public String getDisplayKey() {
      // Wrapped in ${...}, so the display key has the form of a placeholder expression.
      return "${" + getKey() + ".Display}";
   }
   
   public String toString() {
      return "[" + getKey() + "]";
   }
}
