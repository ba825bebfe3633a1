/*
 * Finds which geometries of a secondary dataset intersect each primary feature, working from the
 * candidate rows the base class supplies for one feature at a time. When only one dataset is used,
 * a row is never paired with itself. If a topology error interrupts the intersects test, both
 * geometries are repaired with makeValid and tested again; a pair that still fails is logged and
 * skipped. Each hit appends the primary key and the secondary index value to shared lists, plus,
 * when enabled, the overlap fraction of either geometry.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.operations.OperationRequest;

import java.util.List;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.TopologyException;

public final class IntersectsOperation extends AbstractIntersectsOperation
{
    /**
     * Holds the JSON descriptor for the operation; only dataset2 is optional, leaving
     * single-dataset runs possible.
     */
    public static final String NAME;
    static
    {
        OperationParameter dataset1 = new OperationParameter(
                "dataset1",
                "dataset",
                "Dataset containing geometries.");
        OperationParameter dataset2 = new OperationParameter("dataset2", "dataset",
                "Dataset containing geometries.");
        dataset2.optional = true;
        NAME = OperationParameter.toJsonObject("Intersects", null, new OperationParameter[] {
                dataset1, dataset2 });
    }
    private static Logger LOG = Logger.getLogger("com.mivalor.geoanalytics.operations.IntersectsOperation");

    public IntersectsOperation(OperationRequest request) throws StatusException
    {
        super(request);
    }

    @Override
    public final void processFeature(int current, Geometry primaryGeo, String primaryKey,
            List<Integer> rowList)
        throws StatusException
    {
        // Find overlap between all intersecting areas in dataset.
        for (int otherRow : rowList)
        {
            // With a single dataset, the primary and secondary rows come from the same table, so
            // this stops a feature from reporting itself.
            if (!isTwoDataSets && current == otherRow)
            {
                continue;
            }

            String secondText = secondaryDataSet.getIndexValues()[otherRow];
            Geometry secondGeo = secondaryDataSet.getGeometries()[otherRow];

            boolean intersect;
            try
            {
                intersect = primaryGeo.intersects(secondGeo);
            }
            catch (TopologyException exception)
            {
                // The retry repairs both geometries but tests only the repaired copies; the
                // original geometries are still used for the overlap areas below.
                try
                {
                    LOG.trace("Error when trying to find intersection between " + primaryKey + " and "
                            + secondText + ", retrying.");
                    Geometry valid1 = ServerUtil.makeValid(primaryGeo);
                    Geometry valid2 = ServerUtil.makeValid(secondGeo);
                    intersect = valid1.intersects(valid2);
                }
                catch (TopologyException innerException)
                {
                    LOG.error("Error when trying to find intersection between " + primaryKey + " and "
                            + secondText + ".");
                    // A pair that still fails is dropped entirely, so no key, text or overlap
                    // entry is recorded for it.
                    continue;
                }
            }
            if (intersect)
            {
                if (hasPrimaryOverlap)
                {
                    Geometry intersection = intersectSafely(secondGeo, primaryGeo);
                    // The overlap is the fraction of the primary area covered; for example, an
                    // intersection area of 2 over a primary area of 8 gives 0.25.
                    double overlap = intersection.getArea() / primaryGeo.getArea();
                    overlapsPrimary.add(overlap);
                }
                if (hasSecondaryOverlap)
                {
                    Geometry intersectSecond = intersectSafely(primaryGeo, secondGeo);
                    // This mirrors the primary ratio but divides by the secondary geometry's area.
                    double overlap = intersectSecond.getArea() / secondGeo.getArea();
                    overlapsSecondary.add(overlap);
                }
                // Keys and texts are appended together for every hit, keeping them index-aligned
                // with whichever overlap lists are enabled.
                keys.add(primaryKey);
                texts.add(secondText);
            }
        }
    }

    @Override
    public final String defaultDataSetName()
    {
        // This is the name the operation reports as its default dataset name.
        return "intersects";
    }

}
