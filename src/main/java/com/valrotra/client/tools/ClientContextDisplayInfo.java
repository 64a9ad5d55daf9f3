/*
 * Builds the text shown for a client-context object from a display configuration node taken from a
 * command parameter. Each attribute child is formatted as a label and value through a value
 * template. The parts are then joined by a display template and passed to the translator, with
 * optional html wrapping. When the provider is empty or no children are configured, the provider's
 * default text is used.
 */
package com.valrotra.client.tools;

import com.valrotra.client.kernel.CommandContext;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.translator.Translations;

public class ClientContextDisplayInfo {

	private CfgNode displayNode;
	
	public static ClientContextDisplayInfo get(CommandContext context) {
	   String parameterName = ClientContextConstants.CONTEXT_OBJECT_DISPLAY;
		return get(context, parameterName);
	}
	
	public static ClientContextDisplayInfo get(CommandContext context, String parameterName) {
		CfgNode node = (CfgNode) context.getCommandParameter().getParameter(parameterName);
		return new ClientContextDisplayInfo( node);
	}
	
	public ClientContextDisplayInfo(CfgNode node) {
		displayNode = node;
	}
	
	public String getDisplay(IClientContextDisplayProvider provider) {
		return getDisplay(provider, true);
	}
	
	public String getDisplay(IClientContextDisplayProvider provider, boolean html) {
		if (provider.isEmpty()) {
			return provider.getDefault();
		}     
      if (displayNode == null || displayNode.getChildCount() == 0) {
			return provider.getDefault();
		}
		CfgNode configNode = CfgTools.getChild(displayNode, "configuration");
		// In the default per-attribute template, placeholder 0 is the label and 1 is the value. A
		// configuration child can replace it through valueTemplate.
		String valueTemplate = html ? "<b>{0}:</b> <i>{1}</i>" : "{0}: {1}";
		if (configNode != null) {
		   valueTemplate = configNode.getAttribute("valueTemplate", valueTemplate);
		}
		CfgNode[] attributeNodes = displayNode.getChildren("attribute");
		StringBuffer tb = new StringBuffer();
		String displays[] = new String[attributeNodes.length];
		// Builds the generated display template alongside the values: three attributes give {0},
		// {1}, {2}, which a displayTemplate attribute can replace.
		for (int i=0; i<attributeNodes.length; i++) {
			if (i != 0) {
				tb.append(", ");
			}
			tb.append("{").append(i).append("}");
			displays[i] = getDisplay(provider, valueTemplate, attributeNodes[i]);
		}
		String displayTemplate = tb.toString();
		if (configNode != null) {
		   displayTemplate = configNode.getAttribute("displayTemplate", displayTemplate);
		}
		String display = Translations.getTranslator().translate(displayTemplate, displays);
		return (html ? "<html>" + display + "</html>" : display);
	}
	
	private static String getDisplay(IClientContextDisplayProvider provider, String valueTemplate, CfgNode c) {
		   AttributeKey key = AttributeKey.getAttributeKey(c);
		   AttributeType type = provider.getAttributeType(key, c);
		   String label = type == null ? key.toString() : Translations.get(type.getLabel());
		   // A missing attribute shows an empty value, so its label still appears.
		   String valueDisplay = Translations.get(
		      valueTemplate, label, provider.hasAttribute(key) ? provider.getAttribute(key).getStringValue() : ""
		   );
		   return valueDisplay;
		}
}
