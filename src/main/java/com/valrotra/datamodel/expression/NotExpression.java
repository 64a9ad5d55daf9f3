/*
 * Negates one child expression, read from the first child of a configuration node, and writes it
 * back as a "not" node with an optional failuremessage attribute. Each evaluation clears the
 * failure text first and sets it only when the negation fails.
 */
package com.valrotra.datamodel.expression;

import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;

import java.util.Objects;

public class NotExpression extends AttributeExpression {
   private AttributeExpression expression;

   @Override
   public boolean evaluate(IConditionAttributeProvider attributeProvider) {
      this.setFailedText("");
      // A missing child counts as false rather than true, so a NOT that was never given a child
      // never passes.
      boolean result = expression != null &&
            (!expression.evaluate(attributeProvider));
      if (!result) {
         if (this.expression == null) {
            this.setFailedText("Expression == null");
         }
         else {
            // A configured failuremessage replaces the generated text; otherwise the text names
            // the child, which reaching this branch means evaluated to true.
            this.setFailedText(Objects.requireNonNullElseGet(
                  this.customMessage, () -> "Expression " + this.expression.toString() + " evaluated to true"));
         }
      }
      return result;
   }

   @Override
   public void construct(CfgNode node) {
      expression = buildSingleExpression(node.getChildAt(0));

      if (node.hasAttribute("failuremessage")) {
         this.customMessage = node.getAttribute("failuremessage");
      }
   }

   @Override
   public CfgNode createNode() {
      CfgNode element = new ListNode("not", null);
      // Calls createNode on the child, so construct must have set one before the node is written.
      element.addChild(this.expression.createNode());

      if (this.customMessage != null) {
         element.setAttribute("failuremessage", this.customMessage);
      }
      return element;
   }

   @Override
   public String toString() {
      return "NOT(" + this.expression + ")";
   }
}
