/*
 * Connector set over two object arrays: it passes the first array and kind byte 3 to
 * ObjectConnectorSet and keeps the second in objects2.
 */
package prirotor.server.impl;

import prirotor.Connector;
import prirotor.misc.ObjectArray;

public final class ObjectArrayRef extends ObjectConnectorSet {

    final ObjectArray objects2;

    public ObjectArrayRef(Connector commonLocation, ClassCluster cluster,
            DataTable table, ObjectArray mbrs1, ObjectArray mbrs2) {
        super(commonLocation, cluster, table, mbrs1, (byte)3);
        this.objects2 = mbrs2;
    }
}
