package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/** A label placer for labels along a network of lines.
 * It improves a set of candidate layouts by random changes
 * within a time limit. <br>
 *
 */

public final class LabelPlacer {

    private static final Logger log =
         Logger.get("prirotor.labeler.NetworkLabeler");

    /** The label map keeping track of input site-label pairs **/
    LabelMap labelMap = new LabelMap();
    /** the labels to place **/
    PathLabel[] labels;
    /** the candidate layouts, best first **/
    LabelLayout solutions[];

    LabelSite nodes[];		// Nodes in the connectivity graph

    int timeLimit = 300;	// Maximum time for the improvement loop [ms]
    private int copyCount = 8;	// Number of candidate layouts
    private int costThreshold = -5;	// Upper bound on best solution
    private int maxIterations = 100;	// Maximum number of iterations
    private int iterations = 0;	// Counter for the number of iterations
    private int restarts = 4;	// Number of new layouts of each kind per candidate
    private int extraPercent = 20;	// Percentage of best solutions to
					// use in next iteration

    /** Margin passed when measuring the labels. **/
    int margin = 11;

    private int passes = 20;

    private int minGain = 10;	// Minimum placement cost for a label to be moved



    /** Construct a LabelPlacer object. **/
    LabelPlacer() {
    }
        

    final void setData(PathLabel[] list, LabelSite[] nodes) {
        this.labels = list;
        this.nodes = nodes;
    }    

    /** Place labels for given Sites. **/
    final void place() {
        // A non-null label array means place() has already run, so a second call does no work.
        if (labels != null) {
            // Already done?
            return;
        }
	/*
	**  Prepare the labels for placement
	*/
	int k = 0;
	LabelMap data = labelMap;
	// Determine how many good labels are left-over
	for (int i = 0; i < data.labelCount; i++) {
	    // Only labels that are not rejected and whose first and last sites are not blocked are
	    // counted, so k is an upper bound for the copy below.
	    if ((data.labels[i].sites != null) && (data.labels[i].rejected != true) && (data.labels[i].isBlocked(data.labels[i].sites[0]) != true)
		&& (data.labels[i].isBlocked(data.labels[i].sites[data.labels[i].sites.length - 1]) != true))
		k++;
	}	
	// Anything to place?
        if (k == 0) {
            // Empty arrays keep labels non-null, so improve() and the placement loop see zero
            // labels instead of null.
            setData(new PathLabel[0], new LabelSite[0]);
	}
	else {
	    // Create array
            PathLabel[] list = new PathLabel[k];
	    // Copy valid data
	    int j = 0;
	    for (int i = 0; i < data.labelCount; i++) {
		if (data.labels[i].sites == null)
		    data.labels[i].rejected = true;
		else if (data.labels[i].pathLength() < data.labels[i].width) {
		    // Detach the label from its sites
		    PathLabel label = data.labels[i];
		    // Detaching clears this label from every site's list, leaving null holes that the node
		    // pass below compacts away.
		    for (int m = 0; m < label.sites.length; m++)
			label.sites[m].replaceLabel(label, null);
		    label.sites = null;
		    label.edgeLengths = null;
		    label.edgeObjects = null;
		    label.rejected = true;
		}
		else if ((data.labels[i].rejected != true) && (data.labels[i].isBlocked(data.labels[i].sites[0]) != true)
		    && (data.labels[i].isBlocked(data.labels[i].sites[data.labels[i].sites.length - 1]) != true)) {
		    list[j] = data.labels[i];
		    // Index -1 marks the label as not yet ranked; improve() assigns indices after sorting.
		    list[j++].index = -1;
		}
	    }
            // The list is trimmed to the j labels actually copied, so no null entries reach
            // sorting or measuring.
            if (j < data.labelCount) {
                // Copy if fewer labels
                PathLabel[] list2 = new PathLabel[j];
                System.arraycopy(list, 0, list2, 0, j);
                list = list2;
            }
		/*
		** Clear sites and remove labels that were rejected
		*/
		j = 0;
		for (Enumeration e = data.nodes.elements();
		     e.hasMoreElements(); ) {
		    LabelSite node = (LabelSite) e.nextElement();
		    if (node.labels != null) {
			// This counts the non-null labels left after detaching, e.g. [a, null, b] gives k = 2
			// and a compacted array of length 2.
			k = 0;
			for (int m = 0; m < node.labels.length; m++) {
			    if (node.labels[m] != null)
				k++;
			}
				
			if (k != node.labels.length) {
			    PathLabel[] tmp = new PathLabel[k];
			    int m = 0;
				
			    for (k = 0; k < node.labels.length; k++) {
				if (node.labels[k] != null)
				    tmp[m++] = node.labels[k];
			    }
			    node.labels = tmp;
			}
		    }
		    // Only sites shared by two or more labels become nodes of the connectivity graph.
		    if (node.labels.length > 1)
			j++;
		}
                LabelSite[] nodes = new LabelSite[j];
		/*
		** Determine connectivity graph nodes
		*/
		j = 0;
		for (Enumeration e = data.nodes.elements();
		     e.hasMoreElements(); ) {
		    LabelSite node = (LabelSite) e.nextElement();
		    if (node.labels.length > 1) {
			nodes[j] = node;
			// A node's index is its position in the nodes array, which the layouts use to address
			// it.
			node.index = j++;
		    }
		}
		/*
		** Remove labels having the same text
		*/
		if (data.uniqueNames == true) {
		    Hashtable names = new Hashtable();
			
		    for (int m = 0; m < list.length; m++) {
			PathLabel label = list[m];
			// When texts repeat, the label with the longer path is kept and the other is rejected;
			// on equal length the earlier one wins.
			Object obj = names.get(label.text);
			if (obj != null) {
			    // Keep the label with the longer path
			    if (list[m].pathLength() > ((PathLabel)obj).pathLength()) {
				// Replace
				names.put(label.text,list[m]);
				((PathLabel)obj).rejected = true;
			    }
			    else
				list[m].rejected = true;
			}
			else
			    names.put(label.text,list[m]);
		    }
		}
		/*
		** Prepare and measure the labels
		*/
		for (int m = 0; m < list.length; m++) {
		    // Each label is prepared before it is measured with the shared margin.
		    list[m].prepare();
		    list[m].measure(margin, data);
		}
		setData(list, nodes);
	    }

	/**
	**	Solve the connectivity graph
	**/
	improve();
	LabelLayout layout = best();
	/** 
	**  Place the marked labels
	**/
	for (int m = 0; m < labels.length; m++) {
	    if (labels[m].rejected != true) {
		// Keep clamped value
		labels[m].spanCount = (Math.min(labels[m].lastEdge(layout.starts[m]),
				 labels[m].edgeLengths.length - 1) - layout.starts[m]) + 1;
		labels[m].startEdge = layout.starts[m];
                // Oops, label set is too long
                if ((labels[m].startEdge+labels[m].spanCount) > labels[m].edgeLengths.length) {
	                log.warning("Label too long");
                    labels[m].spanCount = labels[m].edgeLengths.length - labels[m].startEdge;
                }
                // indices of the end points
		int endPointIndices[] = new int[2];
		// Ninety percent of the label width is used as a search distance, squared because the
		// crossing and edge point searches compare squared distances.
		int lineOffset = 9*labels[m].width/10;
		int dist = lineOffset*lineOffset;
		
		int sx, sy, ex, ey;
		if (labels[m].spanCount > 2) {
		    // Three or more edges: line from the first to the last
		    // edge, skipping one edge at each end on long spans
		    int ind1 = labels[m].startEdge;
		    int ind2 = labels[m].startEdge+labels[m].spanCount - 1;
		    // On spans longer than four edges, one edge is dropped at each end so the text line
		    // stays away from the path ends.
		    if (ind2 - ind1 > 3) {
			ind1++;
			ind2--;
		    }
		    sx = labels[m].edgePoints[ind1].getX(0);
		    sy = labels[m].edgePoints[ind1].getY(0);
		    ex = labels[m].edgePoints[ind2].getX(labels[m].edgePoints[ind2].size() - 1);
		    ey = labels[m].edgePoints[ind2].getY(labels[m].edgePoints[ind2].size() - 1);
		} 
		else {
		    if (labels[m].spanCount > 1) {
			// Two edges
			int ind1 = labels[m].startEdge +
			    (labels[m].spanCount / 2) - 1;
			// This test is never true, because this branch runs only when spanCount is 1 or 2.
			if (labels[m].spanCount > 2 &&
			    Math.abs(labels[m].edgeLengths[ind1]) +
			    Math.abs(labels[m].edgeLengths[ind1+1]) <
			    Math.abs(labels[m].edgeLengths[ind1+2]))
			    ind1++;
			labels[m].findCrossingPoints(ind1, dist, endPointIndices);
			sx = labels[m].edgePoints[ind1].getX(endPointIndices[0]);
			sy = labels[m].edgePoints[ind1].getY(endPointIndices[0]);
			ex = labels[m].edgePoints[ind1+1].getX(endPointIndices[1]);
			ey = labels[m].edgePoints[ind1+1].getY(endPointIndices[1]);
		    } else {
			// Single edge: draw an offset line on edge 
			int ind1 = labels[m].startEdge + labels[m].spanCount / 2;
			labels[m].findEdgePoints(ind1, dist, endPointIndices);
			sx = labels[m].edgePoints[ind1].getX(endPointIndices[0]);
			sy = labels[m].edgePoints[ind1].getY(endPointIndices[0]);
			ex = labels[m].edgePoints[ind1].getX(endPointIndices[1]);
			ey = labels[m].edgePoints[ind1].getY(endPointIndices[1]);
		    }
		}

		// Displacement vector for label
		int dx = ex - sx;
		int dy = ey - sy;
		// s is kept at least 1 so the half-width offsets below never divide by zero.
		int s = (int) Math.sqrt(dx * dx + dy * dy);
		if (s == 0) {
		    s = 1;
		}
		labels[m].x = (sx + ex) / 2;
		labels[m].y = (sy + ey) / 2;
		// Rotation in tenths of a degree
		labels[m].angle = (short) (Math.atan2(sy - ey, ex - sx) * 572.9577951308232);
		 
		// Flip text that would otherwise read right to left
		if (sx > ex || (sx == ex && sy < ey)) {
		    // Adding 1800 tenths turns the text by 180 degrees, and the anchor is moved to the
		    // other end of the line.
		    labels[m].angle = (short) ( labels[m].angle + 1800);
		    labels[m].x += (labels[m].width*dx/2)/s;
		    labels[m].y += (labels[m].width*dy/2)/s;

		} else {
		    // The anchor moves back half the label width along the line, so the text is centered
		    // on the midpoint.
		    labels[m].x -= (labels[m].width*dx/2)/s;
		    labels[m].y -= (labels[m].width*dy/2)/ s;
                }
            }
        }

	// Apply the best layout
        if (layout != null)
	    layout.apply(labels, nodes, passes);
    }

    /**
     *  Gets the best solution to the problem (i.e. the display mask for the 
     * input triples). The solutions are sorted in increasing order so the
     * lowest cost solution is at the top of the list. 
     */
    private void improve() {
        // With no time limit only one layout is kept, so no random variants are made.
        int candidateCount = (timeLimit == 0 ? 1 : copyCount);
	long starttime = System.currentTimeMillis();
        iterations = 0;
	if (labels != null && labels.length != 0) {
            // Sort in order of priority (best first)
            Arrays.sort(labels, 0, labels.length);
            for (int i = 0; i < labels.length; i++)
                labels[i].index = i;
            LabelLayout cg = new LabelLayout(labels, nodes);
            solutions = new LabelLayout[candidateCount];
            solutions[0] = cg;
            for (int i = 1; i < candidateCount; i++) {
                // Candidate i gets i random changes, so the candidates spread out from the same
                // start.
                solutions[i] = new LabelLayout(cg);
                for (int j = 0; j < i; j++)
                    solutions[i].perturb(labels, nodes);
            }
        }
        // The loop stops when the time limit, the cost threshold or the iteration cap is reached.
        // If there are no labels, best() is null and the loop never runs.
        while (best() != null
               && System.currentTimeMillis() - starttime < timeLimit
               && -(best().score()) > costThreshold
               && iterations < maxIterations) {
            iterations++;
            if (labels == null || labels.length == 0)
                continue;
            // k2 is the number of old candidates kept, e.g. 20% of 8 gives 1, and it is raised
            // below so the pool never falls below solutions.length.
            int k2 = (extraPercent * solutions.length) / 100;
            LabelLayout nextsolutions[] = new LabelLayout[solutions.length
                                                  * restarts * 2
                                                  + k2];
            int k1 = 0;
            for (int i = 0; i < solutions.length; i++) {
                if (solutions[i] == null)
                    continue;
                for (int j = 0; j < restarts; j++) {
                    LabelLayout cg = new LabelLayout(solutions[i]);
                    // When a random change fails, the remaining restarts for this candidate are
                    // skipped.
                    if (!cg.perturb(labels, nodes))
                        break;
                    nextsolutions[k1++] = cg;
                }
                for (int j = 0; j < restarts; j++) {
                    LabelLayout cg = new LabelLayout(solutions[i]);
                    // Look, from a random label on, for a costly label
                    // that can be moved
                    int offset = (int) (LabelLayout.random.nextFloat() * labels.length);
                    int pick = -1;
                    int limit = -1;
                    for (int t = 0; t < labels.length; t++) {
                        // The scan starts at a random offset and wraps around, so every label can
                        // be tried without always favoring the first ones.
                        int idx = (t + offset) % labels.length;
                        if (labels[idx].rejected
                            || labels[idx].placementCost(cg.starts[idx],
                                   labels[idx].lastEdge(cg.starts[idx]) - cg.starts[idx] + 1) <= minGain)
                            continue;
                        pick = idx;
                        limit = labels[pick].maxStart(labels[pick].edgeLengths.length - 1);
                        // A label with no other start edge is not picked; the scan moves on, but
                        // the last costly label seen may still be chosen.
                        if (limit > 0)
                            break;
                    }
                    if (pick == -1)
                        break;
                    // Move the label to a random start edge
                    byte start = (byte) (LabelLayout.random.nextFloat()
                                         * Math.min(100, limit + 1));
                    // The old costs are taken out before the start is changed and the new costs
                    // added after, so the costs stay current without a full recount.
                    cg.baseCost -= labels[pick].placementCost(cg.starts[pick], cg.span);
                    cg.spanCost -= labels[pick].placementCost(cg.starts[pick],
                            labels[pick].lastEdge(cg.starts[pick]) - cg.starts[pick] + 1);
                    cg.starts[pick] = start;
                    cg.baseCost += labels[pick].adjustedCost(cg.starts[pick], cg.span);
                    cg.spanCost += labels[pick].placementCost(cg.starts[pick],
                            labels[pick].lastEdge(cg.starts[pick]) - cg.starts[pick] + 1);
                    nextsolutions[k1++] = cg;
                }
            }
            k2 = Math.max(k2, solutions.length - k1);
            // The kept old candidates are the best ones, since solutions is sorted best first.
            System.arraycopy(solutions, 0, nextsolutions, k1, k2);
            k1 += k2;
            // After sorting, the lowest-cost layouts are copied back, so solutions stays best
            // first.
            Arrays.sort(nextsolutions, 0, k1);
            System.arraycopy(nextsolutions, 0,
                             solutions, 0, solutions.length);
        }
    }

    /** Get the best solution found so far. **/
    private LabelLayout best() {
        // This is null until improve() has built the candidates.
        if (solutions == null)
            return null;
        return solutions[0];
    }

}
