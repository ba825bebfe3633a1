/*
 * Pairs a Connector with an array of objects as a RecordHeader for a table of a ClassCluster,
 * passing type byte 1 to the superclass, or 3 through the protected constructor.
 */
package prirotor.server.impl;

import prirotor.Connector;
import prirotor.misc.ObjectArray;

public class ObjectConnectorSet extends RecordHeader {
    
    final ObjectArray objects;
    final Connector connector;

    public ObjectConnectorSet(Connector connector, ClassCluster owner, DataTable table, ObjectArray objects) {
        
        super(owner, table, (byte) 1);
        this.connector = connector;
        this.objects = objects;
    }

    protected ObjectConnectorSet(Connector connector, ClassCluster owner, DataTable table, ObjectArray objects, byte dummy /*only used to distinguish constructor*/) {
        
        super(owner, table, (byte) 3);
        this.connector = connector;
        this.objects = objects;
    }
    
}
