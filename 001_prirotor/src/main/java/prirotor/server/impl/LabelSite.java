package prirotor.server.impl;

/** This class provide the site structure for the network labeler. **/

final class LabelSite {

    // label associated with the site
    PathLabel labels[]; 	
    // position in graph
    int index = -1; 

    /** Create a hashtable key for a given point. **/
    static long packKey(int x, int y) {
	// x fills the low 32 bits, masked so a negative x does not overwrite y, and y fills the high
	// 32 bits.
	return ((x & 0xFFFFFFFFL) | ((long)y << 32));
    }
	
    // Add a label as neighbor of this site
    final void addLabel(PathLabel label) {
	if (labels == null)
	    labels = new PathLabel[1];
	else {
            // The array grows by one on each add, so labels.length always equals the number of
            // labels attached.
            PathLabel[] newLabels = new PathLabel[labels.length + 1];
	    System.arraycopy(labels, 0, newLabels, 0, labels.length);
	    labels = newLabels;
	}
	labels[labels.length - 1] = label;
    }

    // Replace one label by another
    final void replaceLabel(PathLabel l, PathLabel rl) {
	// Every occurrence is replaced, and passing null leaves holes that callers must compact.
	for (int i = 0; i < labels.length; i++) {
	    if (labels[i] == l)
		labels[i] = rl;
        }
    }

}
