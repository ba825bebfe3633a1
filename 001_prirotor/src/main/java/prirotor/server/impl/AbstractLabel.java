package prirotor.server.impl;

import prirotor.labeler.QuickLabeler;

/**
   Base class for labels handled by a QuickLabeler.

   @see LabelFilter

 */
public abstract class AbstractLabel extends LabelData implements Comparable {
    public LabelStyle style;
    public boolean placed = false;
    int group;

    public int startX, startY, endX, endY;

    public byte layer = 1;

    /** Lays out this label for the given labeler.
     */
    public abstract void layout(QuickLabeler ql);

    /**
       Try to place this label on image.
       @return true if the label was placed
    */
    public abstract boolean tryPlace(int dataType, QuickLabeler ql, int syncIter);

    public abstract boolean overlaps(int x0, int y0, int x1, int y1);

    public boolean isSkipped() {
        return false;
    }

    /**
       Compare to another label, sort: step
       1: highest priority first
       2: highest group first
       3: narrowest width first
       4: highest sum of start x and start y first
    */
    public int compareTo(Object o) {
        AbstractLabel al;

        al = (AbstractLabel) o;

        if (al.priority != priority) {
            return al.priority - priority;
        }

        if (al.group != group) {
            return al.group - group;
        }

        if (width != al.width) {
            return width - al.width;
        }


        return (al.startX + al.startY) - (startX + startY);
    }

}
