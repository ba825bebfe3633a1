package prirotor.server.impl;

import prirotor.ClassObject;

/**
 * One built-in type of the TypeTable: its class, its size in bytes and the type its values are
 * stored as (the "alignment").
 */
final class TypeEntry {
    final ClassObject classObject;
    final int size;
    final int alignment;

    /**
     * Values are kept as given, with no check on size or alignment.
     */
    TypeEntry(ClassObject classObject, int size, int alignment) {
        this.classObject = classObject;
        this.size = size;
        this.alignment = alignment;
    }
}
