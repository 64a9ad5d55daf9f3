/*
 * Builds one renderer description from a configuration node: a name, a small icon, an implementing
 * class and its visual attributes keyed by name. load reads the node and resolves the class by
 * reflection, then proves the class can be built by making one throwaway instance. After that,
 * getTechniqueInstance makes a new technique on each call through the same one-String constructor.
 * Attribute names must be unique within one renderer.
 */
package com.valrotra.client.statisticsanalytics.techniques;

import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

public class RendererConfig {
    
    public static RendererConfig load(CfgNode node)
        throws CfgException
    {
        RendererConfig result = new RendererConfig();
        result.setName(node.getAttribute("name"));
        
        result.setSmallIcon(ResourceLoader.getInstance()
            .loadImageIcon(node.getAttribute("smallicon")));
        
        // The class is resolved and test-built before any visualattribute child is read, so a bad
        // class fails load before the attributes are parsed.
        result.setImplementingClass(node);
        
        for (CfgNode attribute : node.getChildren("visualattribute")) {
            result.addAttribute(VisualAttribute.load(attribute));
        }
        
        return result;
    }
    
 
    private String name;
    /**
     * Keyed by attribute name, so getAttributes returns a copy in hash order rather than
     * configuration order.
     */
    private Map<String, VisualAttribute> attributes = new HashMap<String, VisualAttribute>(2);
    private Class implementingClass;
    private ImageIcon smallIcon;
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public List<VisualAttribute> getAttributes() {
        return new ArrayList<VisualAttribute>(attributes.values());
    }
    
    private void addAttribute(VisualAttribute attribute) {
        // A duplicate name throws the unchecked IllegalArgumentException, not CfgException, so
        // load passes it on unwrapped.
        if (attributes.containsKey(attribute.getName())) {
            throw new IllegalArgumentException("attribute '"+attribute.getName()+"' already contained");
        }
        attributes.put(attribute.getName(), attribute);
    }
    
    private void setImplementingClass(CfgNode node)
        throws CfgException
    {
        String className = node.getAttribute("class");
        try {
            // The instance built with the name "test" is discarded; every reflective failure is
            // wrapped in a CfgException that carries the node.
            implementingClass = Class.forName(className);
            // make sure the class can actually be instantiated
            createInstance("test");
        }
        catch (InstantiationException e) {
            throw new CfgException(node, "Error creating instance of implementing class", e);
        }
        catch (IllegalAccessException e) {
            throw new CfgException(node, "Error creating instance of implementing class", e);
        }
        catch (NoSuchMethodException e) {
            throw new CfgException(node, "Error creating instance of implementing class", e);
        }
        catch (InvocationTargetException e) {
            throw new CfgException(node, "Error creating instance of implementing class", e);
        }
        catch (ClassNotFoundException e) {
            throw new CfgException(node, "Error loading implementing class", e);
        }        
    }
    
    public IVisualizationTechnique getTechniqueInstance(String techniqueName)
    {
        try {
            return createInstance(techniqueName);
        }
        catch (InstantiationException e) {
        }
        catch (IllegalAccessException e) {
        }
        catch (NoSuchMethodException e) {
        }
        catch (InvocationTargetException e) {
        }
        // Reached when any reflective step fails, so callers must be ready for null.
        return null;
    }
    
    private IVisualizationTechnique createInstance(String techniqueName)
    throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException 
    {
        // getConstructor finds only public constructors, so the class needs a public constructor
        // taking one String.
        Constructor constructor = implementingClass.getConstructor(String.class);
        // If the class does not implement IVisualizationTechnique, this cast throws
        // ClassCastException, which neither caller catches.
        return (IVisualizationTechnique) constructor.newInstance(techniqueName);
    }

    public VisualAttribute getVisualAttribute(String target) {
        return attributes.get(target);
    }

    public void setSmallIcon(ImageIcon smallIcon) {
        this.smallIcon = smallIcon;
    }

    public ImageIcon getSmallIcon() {
        return smallIcon;
    }
}
