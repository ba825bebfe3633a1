/*
 * Holds one named configuration node in memory: string attributes in a map, child nodes in an
 * ordered list, and a text body. The copy constructor walks a ConfigNode tree recursively and
 * wraps each child in a new ConfigElement, so a whole tree can be snapshotted and later written by
 * XmlConfigWriter. The typed getters all read the same attribute map and return a default when a
 * name is absent. Path resolution is passed up the parent link to the node that was copied.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * Default class to store a configuation.
 */
public final class ConfigElement implements ConfigNode {
    private final String name;
    
    /**
     * Set only by the copy constructor, to the source node, so absolutePath can defer to it; null
     * for nodes built from a name.
     */
    private ConfigNode parent;
    
    private final List subNodes = new ArrayList();

    private final Map attributes = new HashMap();
    
    /**
     * Public and empty by default; the copy constructor leaves it empty, and XmlConfigWriter
     * prints it as element text only when it is non-empty.
     */
    public String contents = "";
    
    /**
     * Constructs an instance with the specified name.
     * @param name The name.
     */
    public ConfigElement(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Node name may not be null.");
        }
        this.name = name;
    }
    
    /**
     * Constructs an instance by copying an existing node.
     * @param node The node to copy.
     * @throws ConfigException If there is a problem.
     */
    public ConfigElement(ConfigNode node) throws ConfigException {
        this(node.getName());
        // The copy's parent is the source node itself, not the source's parent, so absolutePath
        // resolves exactly as the source would.
        this.parent = node;
        
        // Put attributes and values
        final Enumeration te = node.getNames();
        while (te.hasMoreElements()) {
            final String name = (String)te.nextElement();
            putValue(name, node.getValue(name));
        }
        
        // Put sub nodes
        final ConfigNode[] nodes = node.getSubNodes();
        // Children are copied depth first, and each child copy gets its source child as parent.
        // When the source is an XmlConfig, every child is cast to XmlConfig and given the same
        // resolve setting before it is copied.
        for (int i = 0; i < nodes.length; ++i) {
            // XML
            if (node instanceof XmlConfig) {
                ((XmlConfig)nodes[i]).setResolve(
                        ((XmlConfig)node).getResolve());
            }
            
            addSubNode(new ConfigElement(nodes[i]));
        }
    }
    
    @Override
    public final String absolutePath(String value) {
        // Walks the parent chain up to the topmost copied source; a node made from a name returns
        // the value unchanged.
        if (parent != null) {
            return parent.absolutePath(value);
        }
        return value;
    }
    
    @Override
    public final String getContents() {
        return contents;
    }
    
    @Override
    public final String getName() {
        return name;
    }
    
    @Override
    public final Enumeration getNames() {
        // Enumerates the live key set in HashMap order, which is unspecified; adding a new name
        // with putValue during enumeration makes the next step throw
        // ConcurrentModificationException.
        return new EnumerationAdapter(attributes.keySet().iterator());
    }
    
    @Override
    public final ConfigNode getSubNode(String name) {
        // Linear scan that returns the first child with a matching name in insertion order, or
        // null if none match.
        final Iterator i = subNodes.iterator();
        while (i.hasNext()) {
            final ConfigNode result = (ConfigNode)i.next();
            if (result.getName().equals(name)) {
                return result;
            }
        }
        // Nothing
        return null;
    }
    
    @Override
    public final ConfigNode[] getSubNodes(String name) {
        final List list = new ArrayList();
        final Iterator i = subNodes.iterator();
        while (i.hasNext()) {
            final ConfigNode result = (ConfigNode)i.next();
            if (result.getName().equals(name)) {
                list.add(result);
            }
        }
        final ConfigNode[] results = new ConfigNode[list.size()];
        list.toArray(results);
        return results;
    }
    
    @Override
    public final ConfigNode[] getSubNodes() {
        final ConfigNode[] results = new ConfigNode[subNodes.size()];
        subNodes.toArray(results);
        return results;
    }
    
    @Override
    public final String getValue(String name)
            throws ConfigException {
        if (hasValue(name)) {
            return (String)attributes.get(name);
        } else {
            // This is the required form: a missing name throws ConfigException naming the value
            // and the node, while the overloads below return their default.
            throw new ConfigException("Missing value " +
                    name + " in " + getName() + ".");
        }
    }
    
    @Override
    public final String getValue(String name, String defaultval) {
        if (hasValue(name)) {
            return (String)attributes.get(name);
        } else {
            return defaultval;
        }
    }
    
    @Override
    public final String[] getValue(String name, String[] defaultval) {
        if (hasValue(name)) {
            // Splits the stored string at spaces via StringUtil.split; the default is used only
            // when the name is absent.
            return StringUtil.split(
                    (String)attributes.get(name), ' ');
        } else {
            return defaultval;
        }
    }

    @Override
    public final float getValue(String name, float defaultval) {
        if (hasValue(name)) {
            // A present but non-numeric value makes Float.valueOf throw NumberFormatException
            // instead of yielding the default; the double and int forms behave the same.
            return Float.valueOf((String)attributes.get(name)).floatValue();
        } else {
            return defaultval;
        }
    }
    
    @Override
    public final double getValue(String name, double defaultval) {
        if (hasValue(name)) {
            return Double.valueOf((String)attributes.get(name)).doubleValue();
        } else {
            return defaultval;
        }
    }
    
    @Override
    public final int getValue(String name, int defaultval) {
        if (hasValue(name)) {
            return Integer.parseInt((String)attributes.get(name));
        } else {
            return defaultval;
        }
    }
    
    @Override
    public final boolean getValue(String name, boolean defaultval) {
        if (hasValue(name)) {
            // Any present value other than "true" in any letter case yields false, e.g. "yes" or
            // "1" give false even when the default is true.
            return ((String)attributes.get(name)).equalsIgnoreCase("true");
        } else {
            return defaultval;
        }
    }
    
    @Override
    public final boolean hasValue(String name) {
        return attributes.containsKey(name);
    }
    
    /**
     * Adds a sub node.
     * @param node The node.
     */
    public final void addSubNode(ConfigNode node) {
        if (node != null) {
            subNodes.add(node);
        } else {
            throw new IllegalArgumentException(
                "Sub node may not be null. Node \"" + getName() + "\".");
        }
    }
    
    /**
     * Adds a value.
     * @param name The value name.
     * @param value The value contents.
     */
    public final String putValue(String name, String value) {
        if (name == null) {
            throw new IllegalArgumentException(
                "Value name may not be null. Node \"" + getName() + "\".");
        }
        if (value == null) {
            throw new IllegalArgumentException(
                "Value may not be null for \"" +
                    name + "\" in node \"" + getName() + "\".");
        }
        // Returns the value stored under the name before, or null; a repeated name overwrites.
        return (String)attributes.put(name, value);
    }

    @Override
    public final String getAbsolutePathValue(String name)
            throws ConfigException {
        final String value = getValue(name);
        if (value == null) {
            return null;
        }
        return absolutePath(value);
    }
}
