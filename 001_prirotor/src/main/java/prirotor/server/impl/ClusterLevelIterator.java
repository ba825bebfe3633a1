/*
 * Iterates the rows of one class across a list of clusters, binding the caller's GeoObject to each
 * row in turn and, when boundsChecked is set, keeping only rows whose bounds overlap the query
 * box. clusterIndex and rowIndex form a cursor. loadCurrentTable moves clusterIndex past clusters
 * that have no table for the class, so while the cursor is in range, currentTable belongs to the
 * cluster at clusterIndex. The constructor and reset both position the cursor this way before the
 * first next call.
 */
package prirotor.server.impl;

import prirotor.ClassObject;
import prirotor.GeoDataset;
import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.misc.ObjectArray;

public final class ClusterLevelIterator extends GeoIterator {

    public final ObjectArray clusters;
    private int clusterIndex;
    private int rowIndex;
    private final short classId;
    private final int level;
    private DataTable currentTable;
    private final GeoDataset dataset;
    public final int[] minBounds;
    public final int[] maxBounds;
    private final boolean completelyLoaded;
    private final boolean boundsChecked;
    
    
    /**
     * Scratch arrays that next reuses to receive each row's bounds; they are allocated only when
     * boundsChecked is set, with the length of minBounds.
     */
    private final int[] objectMinBounds;
    private final int[] objectMaxBounds;

    public ClusterLevelIterator(
            ObjectArray clusters, 
            short classId, 
            int level, 
            GeoDataset dataset,
            int[] minBounds,
            int[] maxBounds,
            boolean completelyLoaded,
            boolean boundsChecked) {
        
        this.clusters = clusters;
        
        this.clusterIndex = 0;
        this.rowIndex = 0;
        this.classId = classId;
        this.level = level;
        this.currentTable = null;
        this.dataset = dataset;
        
        this.minBounds = minBounds;
        this.maxBounds = maxBounds;
        this.completelyLoaded = completelyLoaded;
        this.boundsChecked = boundsChecked;
        
        if ( boundsChecked) {
            
            this.objectMinBounds = new int[minBounds.length];
            this.objectMaxBounds = new int[minBounds.length];
        }
        else {
            
            this.objectMinBounds = this.objectMaxBounds = null;
        }
        
        // Positions the cursor on the first cluster with a table for classId, so next can read
        // currentTable without a null check.
        loadCurrentTable();
    }

    @Override
    public final boolean next(GeoObject target) {

        DOLOOP :
        while ( clusterIndex < clusters.size() ) {

            // Row indices are 0-based, so a table of sizes[0] rows is done once rowIndex reaches
            // sizes[0]; the cursor then skips to the next cluster with a table and restarts at row
            // 0.
            if ( rowIndex >= currentTable.sizes[0]) {
                
                clusterIndex++;
                
                loadCurrentTable();
                
                rowIndex = 0;
                continue DOLOOP;
            }
            
            // Get next row
            target.bindRow(currentTable, (GeoCluster) 
                    clusters.get(this.clusterIndex),
                    (short)0,
                    this.rowIndex,
                    (short)0,
                    null);
            // Advancing before the bounds test means a rejected row is never revisited; the loop
            // simply tries the following row.
            rowIndex++;
                
            if ( boundsChecked) {
                
                target.getBounds(objectMinBounds, objectMaxBounds);
                // Rows outside the box fall through to the next loop pass, so one call may bind
                // and discard many rows, and target can be left bound to a rejected row when false
                // is returned.
                if ( ServerUtil.overlapsBox(minBounds, maxBounds, objectMinBounds, objectMaxBounds ) ) {
                    return true;
                }
            }
            else {
                
                return true;
            }
            
        }
                
        return false;
    }


    @Override
    public final GeoDataset getDataset() {
        return dataset;
    }

    @Override
    public final int getLevel() {
            return this.level;
    }

    @Override
    public final void reset() {
        this.clusterIndex = 0;
        this.rowIndex = 0;
        // Clearing currentTable before reloading makes the cursor start from cluster 0 exactly as
        // the constructor does.
        this.currentTable = null;
        loadCurrentTable();
    }

    private void loadCurrentTable() {
        
        while (clusterIndex < clusters.size()) {
            
            // Clusters without a table for this class are passed over; if none remains,
            // clusterIndex ends at clusters.size() and next returns false.
            this.currentTable = ((GeoCluster)clusters.get(clusterIndex)).findRow(classId);
            if ( this.currentTable != null) {
                
                break;
            }
            clusterIndex++;
        }
        
        // Bounds are loaded only for the cluster the cursor stops on, and only when filtering; the
        // cast requires clusters to hold ClassCluster instances in that case.
        if ( clusterIndex < clusters.size() && boundsChecked) {
            ((ClassCluster)clusters.get(clusterIndex)).loadBounds();
        }
    }

    @Override
    public final ClassObject getClassObject() {
        return dataset.classObjectById(this.classId);
    }
    
    @Override
    public final boolean isLevelCompletelyLoaded() {
        
        return completelyLoaded;
    }
    
    @Override
    public final GeoObject createGeoObject() {

        return dataset.createObject();
    }
    
}
