/*
 * Holds a record's kind byte, set once by the protected constructor.
 */
package prirotor.server.impl;

class RecordHeader {
    final byte kind;
    
    protected RecordHeader(
        ClassCluster cluster,
        DataTable table,
        byte kind
    ) {
        this.kind = kind;
    }
}
