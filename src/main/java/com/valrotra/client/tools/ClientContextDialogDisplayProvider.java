/*
 * Lets display code render a Dialog as a client-context object. A null dialog counts as empty and
 * then has no default text; otherwise the default is the fixed text <dialog>.
 */
package com.valrotra.client.tools;

import com.valrotra.client.kernel.ServerApi;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.tools.configuration.CfgNode;

public class ClientContextDialogDisplayProvider implements IClientContextDisplayProvider {

   private Dialog dialog;

   public ClientContextDialogDisplayProvider(Dialog dialog) {
      super();
      this.dialog = dialog;
   }

   @Override
   public boolean isEmpty() {
      return dialog == null;
   }

   @Override
   public String getDefault() {
      return isEmpty() ? null : "<dialog>";
   }

   @Override
   public Attribute getAttribute(AttributeKey key) {
      // This and hasAttribute call the dialog directly, so callers check isEmpty first.
      return dialog.getAttribute(key);
   }

   @Override
   public boolean hasAttribute(AttributeKey key) {
      return dialog.hasAttribute(key);
   }

   @Override
   public AttributeType getAttributeType(
      AttributeKey key,
      CfgNode configuration
   ) {
      // Lookup order is the dialog's own attribute types, then the server's type for the dialog's
      // type, then a bare type named after the key. Any given configuration is loaded onto
      // whichever type was found.
      AttributeType type = (AttributeType) dialog.getAttributeTypes().get(key);
      if (type == null && dialog.getType() != null) {
         type = ServerApi.getClient().getAttributeType(dialog.getType(), key);
      }
      if (type == null) {
         type = new AttributeType(key.getName());
      }
      if (configuration != null) {
         type.load(configuration, false);
      }
      return type;
   }

}
