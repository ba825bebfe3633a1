package prirotor.server.impl;

import java.util.Hashtable;

import prirotor.GeoObject;
import prirotor.PointArray;

/** This class provide the input site-label pairs for the network labeler. **/

final class LabelMap {

    PointArray points = new PointArray();
    // auxiliary array
    int[] coords = new int[2];
    // sites hashed by location
    Hashtable nodes = new Hashtable(100);
    PathLabel[] labels;
    // number of labels
    int labelCount = 0;
    // bounding box
    int minX = 0;
    int minY = 0;
    int maxX = 0;
    int maxY = 0;	
    // label name may not repeat
    boolean uniqueNames = true;

    /** Add a site label. **/
    static boolean attachLabel(LabelSite node1, LabelSite node2, int r, 
 	String s, short sc, short sr, GeoObject go,PointArray data) {
	// The label is added only if it already runs through node1, ends at node1 and does not already
	// reach node2.
	PathLabel[] list = node1.labels;
	if (list == null)
	    return false;
	for (int i = 0; i < list.length; i++) {
	    if (list[i].text.equals(s)) {
		boolean flag = false;
		for (int j = 0; j < list[i].sites.length; j++) {
	  	    if (list[i].sites[j] == node2) {
			flag = true;
			break;
	   	    }
		}
		if (flag)
		    continue;
		// Extending at the first site puts the edge at the front, and at the last site puts it at
		// the back, so the path stays a chain.
		if (node1 == list[i].sites[0]) {
	   	    list[i].addEdge(node2, true, r,sr,sc,go,data);
	   	    node2.addLabel(list[i]);
	   	    return true;
		} 
		if (node1 == list[i].sites[list[i].sites.length - 1]) {
	   	    list[i].addEdge(node2, false,r,sr,sc,go, data);
	   	    node2.addLabel(list[i]);
	   	    return true;
		}
	    }
	}

	return false;
    }     
    
    /** Access a site for the network labeler. **/
    LabelSite nodeAt(long key) {
	// Sites are keyed by packed coordinates, so the same location always maps to the same site.
	Long boxedKey = new Long(key);
	LabelSite node = (LabelSite)nodes.get(boxedKey);
	/**
         * if we don't already have a node there, then make a new one, and
         * add it to the hashtable.
         */
	if (node == null) {
	    node = new LabelSite();
	    nodes.put(boxedKey, node);
	}
	return node;
    }

    /** Test whether a location is free or used by previous labels. **/
    final boolean isFree(int x, int y) {
	// A point is free only if it lies outside the box or on its border, because the test uses
	// strict bounds.
	if (x > minX && x < maxX 
            && y > minY && y < maxY)
	{
	    return false;
	}
	return true;
    } 
}
