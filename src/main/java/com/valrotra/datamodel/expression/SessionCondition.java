/*
 * Checks a session parameter against a regular expression and writes itself back as a "session"
 * node with name and value attributes. The name and value are set by construct, which must run
 * before evaluate. On a mismatch it builds a failure text. When a custom message is configured,
 * that text is passed to Translations.get together with the name, the pattern and the default
 * text.
 */
package com.valrotra.datamodel.expression;

import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;

class SessionCondition extends AttributeExpression {

    private String name = null;
    private String condition = null;
    /**
     * The empty string, not null, marks that no custom message was configured; evaluate tests for
     * it with equals("").
     */
    private String customMessage = "";

    SessionCondition() {

    }

    @Override
    public boolean evaluate(IConditionAttributeProvider attributeProvider) {
        this.setFailedText("");
        // The parameter is requested with an empty default, and a null result is also replaced by
        // the empty string, so toString below always has an object to work on.
        Object attribute = attributeProvider.getClientSessionData().getSessionParameter(this.name,"");
        if(attribute == null){
            attribute = "";
        }
        // The condition is itself a session parameter key. When the session has no value for it,
        // the default is the translation of the key, so the pattern can come from either place.
        String matchExpression = attributeProvider.getClientSessionData()
              .getSessionParameter(this.condition,
                    Translations.getTranslator().translate(this.condition)).toString();

        // the session value must match the configured regular expression
        boolean b = attribute.toString().matches(matchExpression);
        if(!b) {
            if (customMessage.equals("")) {
                this.setFailedText(this.name + " value does not match " + matchExpression + "(" + this.condition + ")");
            }
            else {
               this.setFailedText(Translations.get(this.customMessage, this.name, matchExpression,
                     this.name + " value does not match " + matchExpression + "(" + this.condition + ")"));
            }
        }
        return b;
    }

    @Override
    public void construct(CfgNode node) {
        this.name = node.getAttribute("name");
        this.condition = node.getAttribute("value");
        node.validateAttributes(new String[]{"name", "value", "failuremessage"});
        // Both attributes are read before validateAttributes runs but checked only after it; a
        // missing name or value aborts construction with the offending node attached.
        if (name == null) {
            throw new CfgRuntimeException(node, "Missing name attribute!");
        }
        if (condition == null) {
            throw new CfgRuntimeException(node, "Missing value attribute!");
        }

        if(node.hasAttribute("failuremessage")){
           this.customMessage = node.getAttribute("failuremessage");
        }
    }

    @Override
    public CfgNode createNode() {
        CfgNode element = new ListNode("session", null);
        element.setAttribute("name", this.name);
        element.setAttribute("value", this.condition);
        if(this.customMessage != null){
            element.setAttribute("failuremessage", this.customMessage);
        }
        return element;
    }

    @Override
    public String toString() {
        String expression = "EVALUATE(";
        expression += "name: " + this.name + ";value:" + this.condition + ")";
        return expression;
    }
}
