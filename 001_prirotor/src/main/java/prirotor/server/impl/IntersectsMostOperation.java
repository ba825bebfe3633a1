/*
 * For one primary feature, picks the candidate row of the secondary dataset whose intersection
 * with it is largest. The measure is area when both are polygons and length otherwise. The
 * winner's key and text, plus optional overlap ratios, are added to lists inherited from
 * AbstractIntersectsOperation. processFeature receives the primary's row number, geometry and key
 * and the candidate row numbers. The static block describes two dataset parameters as JSON, the
 * second optional.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.operations.OperationRequest;

import java.util.List;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.TopologyException;

public final class IntersectsMostOperation
    extends AbstractIntersectsOperation
{
    public static final String NAME;
    static
    {
        OperationParameter dataset1 = new OperationParameter("dataset1", "dataset",
                "Dataset containing geometries.");
        OperationParameter dataset2 = new OperationParameter("dataset2", "dataset",
                "Dataset containing geometries.");
        dataset2.optional = true;
        NAME = OperationParameter.toJsonObject("IntersectsMost", null, new OperationParameter[] {
                dataset1, dataset2 });
    }
    private static Logger LOG = Logger.getLogger("com.mivalor.geoanalytics.operations.IntersectsMostOperation");

    public IntersectsMostOperation(OperationRequest request) throws StatusException
    {
        super(request);
    }

    /**
     * Only a strictly larger overlap replaces the current best, so on ties the earliest candidate
     * in rowList wins.
     */
    @Override
    public final void processFeature(int current, Geometry primaryGeo, String primaryKey,
            List<Integer> rowList)
        throws StatusException
    {
        String mostText = null;
        double maxAreaOverlap = 0.0;
        double overlapPrimary = 0.0;
        double overlapSecond = 0.0;

        // Find the row with the largest intersection area/length.
        for (int otherRow : rowList)
        {
            // When two datasets aren't being compared, the candidate with the feature's own row
            // number is the feature itself and is skipped.
            if (!isTwoDataSets && current == otherRow)
            {
                continue;
            }

            String secondText = secondaryDataSet.getIndexValues()[otherRow];
            Geometry secondGeo = secondaryDataSet.getGeometries()[otherRow];
            boolean bothArea = secondGeo.getDimension() == 2
                && primaryGeo.getDimension() == 2;

            boolean intersect;
            // If intersects throws a TopologyException, both geometries are repaired with
            // ServerUtil.makeValid and tested once more. A second failure logs an error and drops
            // only this candidate.
            try
            {
                intersect = primaryGeo.intersects(secondGeo);
            }
            catch (TopologyException exception)
            {
                LOG.trace("Error when trying to find intersection between " + primaryKey + " and "
                        + secondText + ", retrying.");
                try
                {
                    Geometry valid1 = ServerUtil.makeValid(primaryGeo);
                    Geometry valid2 = ServerUtil.makeValid(secondGeo);
                    intersect = valid1.intersects(valid2);
                }
                catch (TopologyException innerException)
                {
                    LOG.error("Error when trying to find intersection between " + primaryKey + " and "
                            + secondText + ".");
                    continue;
                }
            }
            if (intersect)
            {
                try
                {
                    // A TopologyException while computing the overlap is only logged at debug
                    // level and leaves the current best unchanged.
                    Geometry intersection = intersectSafely(secondGeo, primaryGeo);
                    double overlap = 0.0;

                    // Two polygons overlapping in a 2 by 3 rectangle give 6.0. A polygon and a
                    // line with 4 units inside give 4.0. Shapes touching at one point give a
                    // dimension-0 intersection, so overlap stays 0.0 and can never become the
                    // best.
                    if (bothArea && intersection.getDimension() == 2)
                    {
                        // Two polygons intersect into a polygon.
                        overlap = intersection.getArea();
                    }
                    else if (!bothArea && intersection.getDimension() == 1)
                    {
                        // Two lines intersect into a segment.
                        overlap = intersection.getLength();
                    }

                    // Keep largest overlap until end.
                    if (overlap > maxAreaOverlap)
                    {
                        // Ratios are recomputed only on a new maximum, so they always belong to
                        // the row kept in mostText. For example, an overlap of 6.0 on a primary of
                        // area 24.0 gives 0.25.
                        if (hasPrimaryOverlap)
                        {
                            overlapPrimary = overlap / primaryGeo.getArea();
                        }
                        if (hasSecondaryOverlap)
                        {
                            // The secondary ratio recomputes the intersection with the primary
                            // geometry passed first and divides its area by the secondary's area.
                            Geometry intersectSecond = intersectSafely(primaryGeo, secondGeo);
                            overlapSecond = intersectSecond.getArea() / secondGeo.getArea();
                        }

                        maxAreaOverlap = overlap;
                        mostText = secondText;
                    }
                }
                catch (TopologyException exception)
                {
                    LOG.debug("Error when trying to find intersection between " + primaryKey
                            + " and " + secondText + ", .");
                }
            }
        }

        // If one was found, then add it to the big lists.
        if (mostText != null)
        {
            keys.add(primaryKey);
            texts.add(mostText);
            if (hasPrimaryOverlap)
            {
                overlapsPrimary.add(overlapPrimary);
            }
            if (hasSecondaryOverlap)
            {
                overlapsSecondary.add(overlapSecond);
            }
        }

    }

    @Override
    public final String defaultDataSetName()
    {
        // Name used for the output dataset when the request gives none.
        return "intersectsmost";
    }

}
