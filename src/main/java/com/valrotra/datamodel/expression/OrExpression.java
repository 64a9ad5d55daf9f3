/*
 * Evaluates a list of child expressions and succeeds as soon as one of them succeeds. The children
 * are built from the child nodes of a configuration node, and the list is written back as an "or"
 * node. Failure texts from the failing children are collected, unless a custom failuremessage is
 * configured, in which case that message replaces them.
 */
package com.valrotra.datamodel.expression;

import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;

import java.util.ArrayList;
import java.util.List;

class OrExpression extends AttributeExpression {
    private List<AttributeExpression> expressions;

    OrExpression(){
        this.expressions = new ArrayList<>();
    }

    @Override
    public boolean evaluate(IConditionAttributeProvider attributeProvider) {
        this.setFailedText("");
        // An empty OR passes, unlike a NOT without a child, which fails.
        if (expressions.isEmpty()) {
            return true;
        }
        // Children run in list order and the loop stops at the first true result, so the children
        // after it are not evaluated and leave no failure text.
        for (AttributeExpression attributeExpression : expressions) {
            if (attributeExpression.evaluate(attributeProvider)) {
               return true;
            }
            else if(customMessage != null) {
                this.setFailedText(this.customMessage);
            }
            else {
               // Appends to the text cleared at the start of evaluate. For example, failing
               // children with texts "a" and "b" give " OR a OR b", with a leading separator.
               this.setFailedText(this.getFailedText() + " OR " + attributeExpression.getFailedText());
            }
        }
        return false;
    }

    @Override
    public void construct(CfgNode node) {
        expressions = buildExpression(node);
        if(node.hasAttribute("failuremessage")){
            this.customMessage = node.getAttribute("failuremessage");
        }
    }

    @Override
    public CfgNode createNode() {
        CfgNode element = new ListNode("or",null);

        for(AttributeExpression attributeExpression:this.expressions){
            element.addChild(attributeExpression.createNode());
        }
        if(customMessage != null) {
            element.setAttribute("failuremessage", this.customMessage);
        }
        return element;
    }

    @Override
    public String toString() {
        StringBuilder expression = new StringBuilder("OR(");
        // A comma is placed only between children, so children A and B print as OR(A,B) and no
        // children print as OR().
        for(int i = 0; i < expressions.size(); i++){
            AttributeExpression attributeExpression = expressions.get(i);
            expression.append(attributeExpression.toString());
            if(i < expressions.size()-1) {
                expression.append(",");
            }
        }
        expression.append(")");
        return expression.toString();
    }

}
