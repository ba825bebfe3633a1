/*
 * Walks an in-memory array of JobLevelPair entries as a GeoIterator, binding the caller's
 * GeoObject to one row per entry. Each entry supplies the job whose table for the iterator's class
 * is bound, and a level that picks the row; position is the only mutable state, and reset rewinds
 * it to the first entry.
 */
package prirotor.server.impl;

import prirotor.ClassObject;
import prirotor.GeoDataset;
import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.RaveException;
import prirotor.misc.ObjectArray;

final class ArrayLevelIterator extends GeoIterator {

    private final ObjectArray objects;
    private int position;
    
    private final short classId;
    private final int level;
    private final GeoDataset dataset;
    
    public ArrayLevelIterator(ObjectArray objects, short classId, int level, GeoDataset dataset) {
        
        position = 0;
        
        this.classId = classId;
        this.level = level;
        this.dataset = dataset;
        
        this.objects = objects;
    } 


    @Override
    public final boolean next(GeoObject target) throws RaveException {
        
        if ( position >= objects.size()) {
            return false;
        }
        
        
        // The cast requires every array element to be a JobLevelPair; the stored level is 1-based,
        // hence level - 1 as the row index below, so level 3 binds row 2.
        JobLevelPair jobLevel = (JobLevelPair)objects.get(position);
        
        target.bindRow(jobLevel.job.findRow(classId),
                    jobLevel.job, (short) 0, jobLevel.level - 1,
                    (short) 0, null); 

        position++;
        return true;
    }

    @Override
    public final void reset() {
        
        position = 0;
    }

    @Override
    public final int getLevel() {
        
        return level;
    }    
    
    @Override
    public final boolean isLevelCompletelyLoaded() {
        
        // Always reports true; this iterator has no partial-loading state.
        return true;
    }
    
    @Override
    public final GeoDataset getDataset() {
        
        return dataset;
    }
    
    @Override
    public final ClassObject getClassObject() {
        
        return dataset.classObjectById(this.classId);
    }

    @Override
    public final GeoObject createGeoObject() {

        return dataset.createObject();
    }


}
