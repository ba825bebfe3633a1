/*
 * Best-first search over a RouteGraph. The constructor seeds a priority queue with nodes leaving
 * each seed location. search polls nodes until the StopCriteria accepts one, and buildPoints
 * samples points along the visited segments. The queue and the visited set are mutable state that
 * buildPoints also changes, so it belongs after search.
 */
package prirotor.server.impl;

import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static prirotor.server.impl.GeoUtils.latitude;
import static prirotor.server.impl.GeoUtils.longitude;
import static prirotor.server.impl.GeoUtils.pack;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.PriorityQueue;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.impl.RouteGraph.SearchNode;

/** Route search - computes a route from seeds based on a stop criteria and access rules. */
public final class RouteSearch {
    private static final Logger log = Logger.getLogger("com.mivalor.route.routing.RouteCalculator");

    public final @NonNull RouteGraph graph;
    private final @NonNull CostModel costModel;
    public final @NonNull ArrayList<Location> seeds;
    public final @NonNull RouteSettings settings;
    public final @NonNull StopCriteria stopCriteria;

    /** Pending routes. */
    public final PriorityQueue<SearchNode> queue = new PriorityQueue<>();

    /**
     * Segment ids reached so far; seeds are added here, and expand receives the same set.
     */
    private final TIntHashSet visited = new TIntHashSet(10000);

    public RouteSearch(@NonNull RouteGraph graph, @NonNull RouteSettings settings, @NonNull ArrayList<Location> seeds, @NonNull StopCriteria stopCriteria, @NonNull CostModel costModel) {
        this.graph = graph;
        this.stopCriteria = stopCriteria;
        this.costModel = costModel;
        this.settings = settings;
        // seed runs only after graph, settings and costModel are assigned, because it reads all
        // three.
        seed(seeds);
        this.seeds = seeds;
    }

    private void seed(final @NonNull ArrayList<Location> seeds) {
        for (Location seed : seeds) {
            // A seed may start in either direction, so it adds up to two nodes. Its id is marked
            // visited even when neither direction is allowed.
            if (graph.canLeave(seed.id, true, settings.flags)) {
                queue.add(graph.createNode(seed.id, true, seed.direction, costModel));
            }
            if (graph.canLeave(seed.id, false, settings.flags)) {
                queue.add(graph.createNode(seed.id, false, seed.direction, costModel));
            }
            visited.add(seed.id);
        }
    }

    public final void search() throws NoRouteException {

        long start = System.currentTimeMillis();

        while (true) {
            final SearchNode next = queue.poll();
            // An empty queue means the criteria never accepted a node.
            if (next == null) {
                throw new NoRouteException();
            }
            if (stopCriteria.accept(next)) {
                break;
            }
            // A node that is not accepted is expanded into the same queue, using the access flags
            // and the visited set.
            next.expand(queue, costModel, settings.flags, visited);
        }

        // The timing message is only built and logged at trace level.
        if (log.isTraceEnabled())
            log.trace("Calculated route in " + (System.currentTimeMillis() - start)
                    + "ms, " + stopCriteria.stepCount() + " calculation steps");

    }

    /** Build point array of the found solution. */
    public final @NonNull TLongArrayList buildPoints(int maxResolution) {
        // When building a path we must exclude all invalid paths so start with the pending nodes
        TIntArrayList exclusions = new TIntArrayList(queue.size() << 1);
        // Both signs are excluded, so a pending edge leaves visited whichever direction it was
        // recorded in.
        for (SearchNode p : queue) {
            exclusions.add(p.edgeId);
            exclusions.add(-p.edgeId); // direction does not matter
        }
        visited.removeAll(exclusions);

        int resolution = maxResolution;
        int[] ids = visited.toArray(new int[visited.size()]);
        @NonNull TLongArrayList list = new TLongArrayList(ids.length * 3 / 2);
        for (int id : ids) {
            int shortId = abs(id);
            int steps = graph.segmentSteps(shortId);
            // A short segment gives one point. A longer one gives ceil(steps / resolution) points
            // at the centres of equal parts: steps 10 and resolution 4 give 3 points, at 1/6, 1/2
            // and 5/6 of the segment.
            if (steps < resolution) {
                list.add(graph.segmentPoint(shortId));
            } else {
                int count = (int) ceil((double) steps / resolution);
                for (int i = 0; i < count; i += 1) {
                    double c = (0.5D + i) / count;
                    list.add(graph.pointAt(shortId, (float) c));
                }
            }
        }
        return list;
    }
}
