/*
 * Converts a CfgNode tree to and from a transfer tree of RCfgNode objects, each holding a key, a
 * string attribute map and child nodes. toJsonObject walks the source depth-first, copying
 * attributes by name and converting each child recursively. toObject, which unmarshal calls,
 * rebuilds the tree the same way as ListNode instances. The Gson naming annotation selects
 * identity field naming for this class.
 */
package com.valrotra.datamodel.restful;

import com.google.gson.FieldNamingPolicy;
import com.valrotra.datamodel.restful.gson.GsonNamingPolicy;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@GsonNamingPolicy(FieldNamingPolicy.IDENTITY)
public class RCfgNode implements IRUnmarshallable {
    String _t = "CfgNode";
    String key;
    Map<String,String> attributes;
    /**
     * Starts as an empty list so that addChild can append without a null check.
     */
    List<RCfgNode> children = new ArrayList<RCfgNode>();

    public RCfgNode(String key,Map<String,String> attributes){
        this.key = key; this.attributes = attributes;
    }
    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public List<RCfgNode> getChildren() {
        return children;
    }
    public void setChildren(List<RCfgNode> children) {
        this.children = children;
    }
    public Map<String,String> getAttributes() {
        return attributes;
    }
    public void setAttributes(Map<String,String> attributes) {
        this.attributes= attributes;
    }

    public static RCfgNode toJsonObject(CfgNode node){
        // A fresh map is filled by attribute name, so the result does not share the node's own
        // attribute storage.
        Map<String,String> attributes = new HashMap<String,String>();
        for(String attributeName:node.getAttributeNames()){
            attributes.put(attributeName, node.getAttribute(attributeName));
        }

        RCfgNode result = new RCfgNode(node.getKey(),attributes);
        for(CfgNode child:node.getChildren()){
            result.addChild(toJsonObject(child));
        }
        return result;
    }

    public static CfgNode toObject(RCfgNode rnode){
        // Every rebuilt node is a ListNode, whatever concrete CfgNode type was marshalled.
        ListNode node = new ListNode(rnode.getKey());
        for(Map.Entry<String, String> entry:rnode.getAttributes().entrySet()){
            node.setAttribute(entry.getKey(), entry.getValue());
        }
        // Children are converted recursively in list order, so the rebuilt tree keeps the sibling
        // order of the transfer tree.
        for(RCfgNode child:rnode.getChildren()){
            node.addChild(toObject(child));
        }
        return node;
    }

    private void addChild(RCfgNode rCfgNode) {
        children.add(rCfgNode);
    }
    
    public Object unmarshal(){
        return toObject(this);
    }

}
