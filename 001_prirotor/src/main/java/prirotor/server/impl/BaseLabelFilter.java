package prirotor.server.impl;

import prirotor.Filter;
import prirotor.GeoIterator;

/**
   Base class for label filters.
 */
public abstract class BaseLabelFilter extends Filter {

    /**
     * source is passed on unchanged to Filter.
     */
    protected BaseLabelFilter(GeoIterator source) {
        super(source);
    }

    /**
       Advances to the next label.

       @return true if a label is available, false if end of filter
       has been reached.
     */
    public abstract boolean hasNextLabel();

    /**
       @return label data for latest call to next() or {@code hasNextLabel}
     */
    public abstract LabelData getLabel();
}
