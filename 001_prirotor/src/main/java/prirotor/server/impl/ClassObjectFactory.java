/*
 * Builds ClassObject schemas through static helpers. `create` calls the private constructor and
 * narrows the id to a short. The field adders attach attributes whose types come from TypeTable,
 * resolved either by numeric code or by name. `initLookup` prepares that table, and `sizeOf` and
 * `lookupType` read from it.
 */
package prirotor.server.impl;

import prirotor.ClassObject;

public final class ClassObjectFactory extends ClassObject {
    private ClassObjectFactory(String name, short id) {
        super(name, id);
    }

    public static int sizeOf(int typeId) {
        return TypeTable.getTypeSize(typeId);
    }

    public static void initLookup() {
        TypeTable.initialize();
    }

    public static ClassObjectFactory create(String name, int id) {
        // The cast keeps only the low 16 bits, so ids outside the short range wrap, while small
        // negatives such as -19 pass through unchanged.
        return new ClassObjectFactory(name, (short)id);
    }

    public static void addShortField(ClassObject obj, String name, short type) {
        obj.addAttribute(new AttributeInfo(name, type, TypeTable.getClassObject((int) type), 1, null));
    }

    public static void addTypedField(ClassObject obj, String name, String typeName) {
        obj.addClassAttribute(name, TypeTable.findClassObject(typeName));
    }

    public static void addObjectField(ClassObject obj, String name, ClassObject type) {
        obj.addClassAttribute(name, type);
    }

    public static ClassObject lookupType(String name) {
        return TypeTable.findClassObject(name);
    }
}
