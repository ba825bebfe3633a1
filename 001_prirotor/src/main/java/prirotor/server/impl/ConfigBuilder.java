/*
 * Builds a tree of ConfigElement nodes through chained calls. create makes a root builder with no
 * parent. child attaches a new element under the current one and returns a builder for it whose
 * parent points back, so a caller can step up again. set, setIfNotNull and addNode change only the
 * current element and return the same builder.
 */
package prirotor.server.impl;

import prirotor.misc.ConfigNode;

/**
 * Builder class for configuration nodes.
 */
public final class ConfigBuilder
{
    public final ConfigElement node;
    public final ConfigBuilder parent;

    private ConfigBuilder(final String name)
    {
        this(new ConfigElement(name), null);
    }

    private ConfigBuilder(final ConfigElement node, final ConfigBuilder parent)
    {
        this.node = node;
        this.parent = parent;
    }

    public static ConfigBuilder create(final String name)
    {
        return new ConfigBuilder(name);
    }

    public final ConfigBuilder child(final String name)
    {
        final ConfigElement node = new ConfigElement(name);
        this.node.addSubNode(node);
        // The new builder wraps the child element, so later set calls land on the child and not on
        // this node.
        return new ConfigBuilder(node, this);
    }

    public final ConfigBuilder set(final String name, final String value)
    {
        this.node.putValue(name, value);
        return this;
    }

    public final ConfigBuilder setIfNotNull(final String name, final String value)
    {
        if (value != null)
            node.putValue(name, value);
        return this;
    }

    public final ConfigBuilder addNode(final ConfigNode node)
    {
        this.node.addSubNode(node);
        return this;
    }
}
