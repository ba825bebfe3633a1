package prirotor.server.impl;

import prirotor.ClassObject;

/**
 * Describes one attribute of a class: its name, its primitive type code (the slot of the type in
 * the TypeTable), the class of its value, its nesting depth in the flattened attribute list and,
 * for a reference, the class it refers to.
 */
public final class AttributeInfo {
    public final String name;
    public final short type;
    public final ClassObject attributeClass;
    public final int depth;
    public final ClassObject referredClass;

    /**
     * Values are stored as given; nothing is checked.
     */
    public AttributeInfo(String name, short type, ClassObject attributeClass, int depth, ClassObject referredClass) {
        this.name = name;
        this.type = type;
        this.attributeClass = attributeClass;
        this.depth = depth;
        this.referredClass = referredClass;
    }

    /** True when the value is a structure of its own: its class has attributes. */
    public final boolean isStruct() {
        // A null class counts as no structure.
        return attributeClass != null && !attributeClass.isPrimitive();
    }

    /** True when the value refers to an object of another class. */
    public final boolean isReference() {
        return referredClass != null;
    }
}
