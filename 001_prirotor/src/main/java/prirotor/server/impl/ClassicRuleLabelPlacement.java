package prirotor.server.impl;

import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.labeler.LabelerClassic;
import prirotor.labeler.TextAccessor;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.ObjectArray;

/**
 * The classic labeler's horizontal labels, placed by rule: each object gets its label at its
 * point (the middle vertex of a line, the middle of an area's box), centred or beside it as the
 * style says, at the first position that is clear of the labels placed before. The labels are
 * placed in drawing order, so earlier layers win. The objects of the source pass unchanged.
 */
public final class ClassicRuleLabelPlacement extends BaseLabelFilter {
    /** Candidates as label data whose anchor holds the labelled point until placed. */
    private final ObjectArray candidates = new ObjectArray();
    private final ObjectArray labels = new ObjectArray();
    private final ClassicLabelStore store;
    private final LabelStyle style;
    private final boolean uniqueNames;
    private boolean placed = false;
    private int current = -1;

    /**
     * @param source the objects
     * @param labeler the labeler, whose store is used
     * @param text gives the label texts
     * @param style where labels go
     * @param priority priority of the labels
     * @param uniqueNames one label per text on the map
     * @param transformer the view
     */
    public ClassicRuleLabelPlacement(GeoIterator source, LabelerClassic labeler, TextAccessor text, LabelStyle style,
            short priority, boolean uniqueNames, CoordinateTransformer transformer) throws RaveException {
        super(source);
        // the store is made by the first placement of the labeler
        if (labeler.store == null) labeler.store = new ClassicLabelStore();
        this.store = labeler.store;
        this.style = style;
        this.uniqueNames = uniqueNames;
        // Runs before the enabled check, so every layer takes part in starting the store of a new
        // map.
        store.begin();
        if (!labeler.enabled || source == null) return;

        short baseType = source.getClassObject().getBaseType();
        GeoObject o = source.createGeoObject();
        PointArray line = new PointArray();
        int[] p = new int[2];
        int[] min = new int[2];
        int[] max = new int[2];
        int[] size = new int[2];
        while (source.next(o)) {
            String s = text.getText(o);
            if (s.length() == 0) continue;
            // points as they are, lines at their middle vertex, areas at the middle of their box
            if (baseType == 1 || baseType == 4) {
                o.pointGeometry(p);
            } else if (baseType == 2 || baseType == 5 || baseType == 8) {
                o.lineGeometry(line);
                if (line.size() == 0) continue;
                // The middle vertex index rounds up for even counts: 5 vertices give index 2, and
                // 4 give index 2 too.
                line.get(line.size() / 2, p);
            } else {
                o.getBounds(min, max);
                p[0] = (min[0] + max[0]) / 2;
                p[1] = (min[1] + max[1]) / 2;
            }
            transformer.dataset2display(p, p);
            String t = PointLabel.breakLines(s, style.breakLineAt);
            LabelData d = new LabelData();
            d.text = t;
            d.priority = priority;
            d.geoObject = o;
            int w = 0, h = 0;
            // The box is as wide as the widest line and as high as all lines together.
            for (String ln : StringUtil.split(t, '\n')) {
                text.textSize(ln, o, size);
                w = Math.max(w, size[0]);
                h += size[1];
            }
            d.width = (short) w;
            d.height = (short) h;
            d.anchorX = p[0];
            d.anchorY = p[1];
            candidates.add(d);
            // The label data keeps o, so the next object is read into a fresh one.
            o = source.createGeoObject();
        }
        // Rewound so that drawing reads the objects from the start again.
        source.reset();
    }

    /** Places the candidates against the labels already on the map. */
    private void place() {
        // Positions are tried in this order and the first free one wins: centred only, the four
        // diagonal positions only, or centred first and then the diagonals.
        int[][] offsets = style.kind == LabelStyle.KIND_CENTER_FIX ? new int[][] { { 0, 0 } }
                : style.kind == LabelStyle.KIND_CORNER ? new int[][] { { 1, -1 }, { -1, -1 }, { 1, 1 }, { -1, 1 } }
                : new int[][] { { 0, 0 }, { 1, -1 }, { -1, -1 }, { 1, 1 }, { -1, 1 } };
        int d = style.pointDistance;
        for (int i = 0; i < candidates.size(); i++) {
            LabelData c = (LabelData) candidates.get(i);
            // With uniqueNames, a text already placed on the map, also by an earlier layer, is
            // skipped.
            if (uniqueNames && store.hasText(c.text)) continue;
            for (int k = 0; k < offsets.length; k++) {
                // Worked example: width 40, height 10, distance 3 and offset (1,-1) put the centre
                // 23 right and 8 up in y. The box then starts 3 right of the point.
                int cx = c.anchorX + offsets[k][0] * (c.width / 2 + d);
                int cy = c.anchorY + offsets[k][1] * (c.height / 2 + d);
                int x0 = cx - c.width / 2, y0 = cy - c.height / 2;
                // A candidate with no free position gets no label at all.
                if (!store.isFree(x0, y0, x0 + c.width, y0 + c.height)) continue;
                store.add(x0, y0, x0 + c.width, y0 + c.height, c.text);
                // drawn from the left end of the base line of the last line
                c.anchorX = x0;
                // The anchor now holds the drawing position and no longer the labelled point.
                c.anchorY = y0 + c.height;
                labels.add(c);
                break;
            }
        }
    }

    @Override
    public final boolean hasNextLabel() {
        // Placement waits for the first drawing call, so the labels of layers drawn before this
        // one are already in the store.
        if (!placed) {
            placed = true;
            store.drawn();
            place();
        }
        current++;
        return current < labels.size();
    }

    @Override
    public final LabelData getLabel() {
        return (LabelData) labels.get(current);
    }

    /** Passes the objects of the source on. */
    @Override
    public final boolean next(GeoObject o) throws RaveException {
        return getSource().next(o);
    }

    @Override
    public final void reset() {
        super.reset();
        current = -1;
    }
}
