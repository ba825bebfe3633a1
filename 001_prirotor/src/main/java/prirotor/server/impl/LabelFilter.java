package prirotor.server.impl;

import com.mivalor.debug.Logger;

import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.labeler.QuickLabeler;
import prirotor.labeler.TextAccessor;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.ObjectArray;

public final class LabelFilter extends BaseLabelFilter {
    /** current label being referenced from index in source object set */
    private int currentIndex = -1;

    private final short labelPriority;
    /**
       Label per object, null if the object has no label
     */
    private ObjectArray labels = new ObjectArray();
    /** Label is rotated to fit the line */
    private final boolean rotated;

    /**
       Attribute id for a numeric sub priority attribute.
     */
    private final short subPriorityAttribute;
    /**
       Scalefactor for the subpriority value.
     */
    private final double subPriorityScale;

    private final CoordinateTransformer transformer;
    private QuickLabeler labeler;
    private final TextAccessor textAccessor;
    private final LabelStyle style;

    /**
       When set, suppressed labels are skipped.
     */
    private boolean filterPlaced;

    private static final Logger logger = Logger.get("prirotor.labeler.LabelFilter2");

    /**
       Create a label filter
       @param source source iterator for labels
       @param labeler quicklabeler for this theme
       @param textAccessor text accessor on source iterator for the
       property that is the label content
       @param style style of label. This is the rendering style, and
       is applied by reference.
       @param labelPriority priority of labels
       @param ct coordinate transformer
       @param rotated true if label is to be aligned with the local
       line direction
       @param subPriorityAttribute attribute id of the sub priority,
       Short.MAX_VALUE if none
       @param subPriorityScale scale factor for the sub priority
       @throws RaveException if reading the source fails
     */
    public LabelFilter(GeoIterator source,
                       QuickLabeler labeler,
                       TextAccessor textAccessor,
                       LabelStyle style,
                       short labelPriority,
                       CoordinateTransformer ct,
                       boolean rotated,
                       short subPriorityAttribute,
                       double subPriorityScale) throws RaveException {

        super(source);
        this.labelPriority = labelPriority;
        this.labeler = labeler;
        this.textAccessor = textAccessor;
        this.style = style;
        this.transformer = ct;
        this.rotated = rotated;
        this.subPriorityAttribute = subPriorityAttribute;
        this.subPriorityScale = subPriorityScale;
        // The label list is built eagerly, so the source is read in full once during construction
        // and then reset.
        buildLabels();
    }

    public final void reinitialize() throws RaveException {
        super.reinitialize();
        // labels is replaced with an empty ObjectArray, so every rebuild starts with no entries.
        labels = new ObjectArray();
        buildLabels();
    }

    private void buildLabels() throws RaveException {
        currentIndex = -1;

        // Without a source, currentIndex stays at -1 and no labels are built.
        if (getSource() == null) {
            return;
        }

        // set label-bounds as same as display size.
        int[] displayRect = new int[4];
        transformer.getDisplayRect(displayRect);
        labeler.viewMinX = displayRect[0];
        // The display rectangle may have y running either way, so min and max normalise the
        // bounds.
        labeler.viewMinY = Math.min(displayRect[1], displayRect[3]);
        labeler.viewMaxX = displayRect[2];
        labeler.viewMaxY = Math.max(displayRect[1], displayRect[3]);

        if (rotated) {
            GeoIterator src = getSource();
            /* First pass, to populate labels */
            filterPlaced = true;

            labeler.reset();
            GeoObject o = src.createGeoObject();
            String text;

            int[] display = new int[2];
            int[] size = new int[2];
            PointArray src2 = new PointArray();
            while (src.next(o)) {
                text = textAccessor.getText(o);

                // An entry is added for every source object, including null ones, so labels stays
                // aligned index-by-index with the source order that next() replays.
                if (text.length() == 0) {
                    labels.add(null);
                    continue;
                }

                o.lineGeometry(src2);

                // A rotated label needs a direction, so a single point or an empty geometry cannot
                // carry one.
                if (src2.size() < 2) {
                    logger.error("Rotated labels must have more than one point, skipped " + text);
                    labels.add(null);
                    continue;
                }

                PointArray pa = new PointArray(2, src2.size());
                for (int j = 0; j < src2.size(); j++) {
                    // src2.get fills display with the dataset point, which is then overwritten in
                    // place with display coordinates.
                    transformer.dataset2display(src2.get(j, display), display);
                    pa.setX(j, display[0]);
                    pa.setY(j, display[1]);
                }

                /* skip two-point lines whose ends coincide on display */
                if (pa.size() == 2 && pa.getX(0) == pa.getX(pa.size() - 1) &&
                        pa.getY(0) == pa.getY(pa.size() - 1)) {
                    labels.add(null);
                    continue;
                }

                textAccessor.textSize(text, o, size);

                labeler.labels.add(new RotatedLabel(pa, (short) size[0],(short)  size[1],
                                               text,
                                               labelPriority,
                                               style,
                                               o)
                                        );
                labels.add(labeler.labels.getLast());
                // A fresh object is created for each label, because the label keeps a reference to
                // the GeoObject it was built from.
                o = src.createGeoObject();
            }
            // The source is rewound so that next() can replay it in step with labels.
            src.reset();
        } else {
            buildPointLabels();
        }
    }

    /**
     * Initializes point labels.
     * @throws RaveException
     */
    private void buildPointLabels() throws RaveException {
        GeoIterator src = getSource();
        String text;
        filterPlaced = true;

        short baseType = src.getClassObject().getBaseType();
        // Base types 1 and 4 take their label point from pointGeometry; every other type uses the
        // line geometry.
        boolean useLinePoint = baseType != 1 && baseType != 4;
        PointArray src2 = useLinePoint ? new PointArray() : null;

        labeler.reset();
        GeoObject o = src.createGeoObject();
        int[] point = new int[src.getDataset().getDimension()];
        int[] full = new int[src.getDataset().getDimension()];
        // The attribute type is looked up once, on the first object, and is assumed to be the same
        // for every later object.
        short subPriorityType = -1;
        while (src.next(o)) {
            text = textAccessor.getText(o);

            if (text.length() == 0) {
                labels.add(null);
                continue;
            }

            int subIndex = 0;

            if (useLinePoint) {
                o.lineGeometry(src2);
                // with an empty geometry the previous point is kept
                if (src2.size() != 0) {
                    if (baseType != 5 && baseType != 2 && baseType != 8) {
                        /*
                         * The label point is the mean of the bounding box centre
                         * and the centre of the box after optional clipping to
                         * the display bounds.
                         */
                        int xMid, yMid;
                        int left, right, top, bottom;
                        // This is an integer division, so the factor is always 1 and index equals
                        // i.
                        float squishFactor = src2.size() / src2.size();
                        int index;
                        int x, y;

                        left = top = Integer.MAX_VALUE;
                        right = bottom = Integer.MIN_VALUE;

                        for (int i = 0; i < src2.size(); i++) {
                            index = (int)(i * squishFactor + .01f);
                            x = src2.getX(index);
                            y = src2.getY(index);

                            if (x < left) {
                                left = x;
                            }
                            if (x > right) {
                                right = x;
                            }
                            if (y < top) {
                                top = y;
                            }
                            if (y > bottom) {
                                bottom = y;
                            }
                        }

                        // The centre is taken before clipping, so an object that runs off-screen
                        // pulls the label part of the way toward the visible area.
                        xMid = (left + right) / 2;
                        yMid = (top + bottom) / 2;
                        if (labeler.viewOptimization) {
                            int[] clipRect = new int[4];
                            transformer.getDisplayRect(clipRect);
                            // getBounds overwrites clipRect after getDisplayRect has filled it.
                            transformer.getBounds(clipRect);
                            left = Math.max(left ,  clipRect[0]);
                            top =  Math.max(top  ,  clipRect[1]);
                            right= Math.min(right,  clipRect[2]);
                            bottom=Math.min(bottom, clipRect[3]);
                        }
                        // Sub priority favours larger visible objects, taken as the smaller side
                        // of the clipped box.
                        subIndex = Math.min(right-left, bottom-top);

                        point[0] = ((left + right) / 2 + xMid) / 2;
                        point[1] = ((top + bottom) / 2 + yMid) / 2;
                    } else {
                        // Base types 5, 2 and 8 use the middle vertex as the label point. Their
                        // sub priority is the larger axis span between the end points. Example:
                        // ends at (0,0) and (30,10) give 30.
                        point[0] = src2.getX(src2.size() / 2);
                        point[1] = src2.getY(src2.size() / 2);
                        subIndex = Math.max(
                                            Math.abs(src2.getX(0) - src2.getX(src2.size() - 1)),
                                            Math.abs(src2.getY(0) - src2.getY(src2.size() - 1))
                                            );
                    }
                }
            } else {
                o.pointGeometry(point);
            }

            /* Get subPriority */
            if (subPriorityAttribute != Short.MAX_VALUE) {
                if (subPriorityType == -1) {
                    subPriorityType = o.getClassObject().getAttributeClass(subPriorityAttribute).getPrimitiveType();
                }
                double subPrio;
                switch (subPriorityType) {
                case 4:
                    subPrio = o.getByte(subPriorityAttribute);
                    break;
                case 2:
                    subPrio = o.getShort(subPriorityAttribute);
                    break;
                case 0:
                    subPrio = o.getInt(subPriorityAttribute);
                    break;
                case 9:
                    subPrio = o.getFloat(subPriorityAttribute);
                    break;
                case 10:
                    subPrio = o.getDouble(subPriorityAttribute);
                    break;
                default:
                    throw new RaveException("Unsupported subPriorityAttribute type!");
                }
                // The scaled value is added to a double and then narrowed back into the int
                // subIndex.
                subIndex += subPrio * subPriorityScale;
            }
            // point holds dataset coordinates, and full receives the display coordinates.
            transformer.dataset2display(point, full);

            labeler.labels.add(new PointLabel(full[0], full[1],
                                     textAccessor,
                                     text,
                                     labelPriority,
                                     subIndex,
                                     style,
                                     o)
                          );

            labels.add(labeler.labels.getLast());
            o = src.createGeoObject();
        }
        src.reset();
    }

    /**
       Advance to the next object that has a label.
     */
    public final boolean next(GeoObject o) throws RaveException {
        // Placement runs before every advance, so the suppressed flags read below are up to date.
        labeler.computeLayout();
        currentIndex++;
        while (currentIndex < labels.size() &&
                (labels.get(currentIndex) == null ||
                        (filterPlaced && ((AbstractLabel) labels.get(currentIndex)).suppressed))) {
            currentIndex++;
            // The source is advanced in step for each skipped entry, because labels holds exactly
            // one entry per source object.
            getSource().next(o);
        }

        if (currentIndex < labels.size()) {
            // After the loop the source sits one object behind currentIndex, so this read brings o
            // onto the labelled object.
            if (!getSource().next(o)) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
       Advances to the next label without reading the source object.

       @return true if filter has an object with current label, false if filter
       has no such object.
     */
    public final boolean hasNextLabel() {
        // This only moves currentIndex; mixing it with next() leaves the source behind the label
        // index.
        labeler.computeLayout();
        currentIndex++;
        /* Pull in label array */
        while (currentIndex < labels.size()
               && (labels.get(currentIndex) == null
                   || (filterPlaced && ((AbstractLabel) labels.get(currentIndex)).suppressed))) {
            currentIndex++;
        }

        if (currentIndex < labels.size()) {
            return true;
        } else {
            return false;
        }
    }

    public final void reset() {
        super.reset();
        // labels are kept; only the cursor returns to before the first entry.
        currentIndex = -1;
    }

    public final LabelData getLabel() {
        // This is valid only after next() or hasNextLabel() has returned true; otherwise
        // currentIndex is out of range.
        return (AbstractLabel) labels.get(currentIndex);
    }
}
