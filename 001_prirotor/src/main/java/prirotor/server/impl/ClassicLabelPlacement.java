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
 * The classic labeler's labels along lines: pieces of line with the same text that meet end to
 * end are joined into one path, and the network labeler places one label per path, turned
 * along it. The labels are the filter's output; the objects of the source pass unchanged.
 */
public final class ClassicLabelPlacement extends BaseLabelFilter {
    private final ObjectArray labels = new ObjectArray();
    private int current = -1;
    private final ClassicLabelStore store;
    private boolean drawn = false;

    /**
     * @param source the lines
     * @param labeler the labeler, whose store and time limit are used
     * @param text gives the label texts
     * @param priority priority of the labels
     * @param uniqueNames one label per text
     * @param transformer the view
     */
    public ClassicLabelPlacement(GeoIterator source, LabelerClassic labeler, TextAccessor text, short priority,
            boolean uniqueNames, CoordinateTransformer transformer) throws RaveException {
        super(source);
        // the store is made by the first placement of the labeler
        if (labeler.store == null) labeler.store = new ClassicLabelStore();
        this.store = labeler.store;
        // Runs before the enabled check, so even a disabled or empty layer opens the store for a
        // new map.
        store.begin();
        if (!labeler.enabled || source == null) return;

        LabelMap map = new LabelMap();
        map.uniqueNames = uniqueNames;
        map.labels = new PathLabel[16];
        GeoObject o = source.createGeoObject();
        PointArray line = new PointArray();
        int[] size = new int[2];
        int[] p = new int[2];
        while (source.next(o)) {
            String s = text.getText(o);
            // Objects with an empty text or a line of fewer than two points get no label.
            if (s.length() == 0) continue;
            o.lineGeometry(line);
            if (line.size() < 2) continue;
            PointArray pts = new PointArray(2, line.size());
            for (int i = 0; i < line.size(); i++) {
                // Points are turned into display coordinates first, so pieces join when they meet
                // at the same display point.
                transformer.dataset2display(line.get(i, p), p);
                pts.setX(i, p[0]);
                pts.setY(i, p[1]);
            }
            int n = pts.size() - 1;
            // Path ends are keyed by their packed coordinates, so pieces ending at the same point
            // share a site.
            LabelSite first = map.nodeAt(LabelSite.packKey(pts.getX(0), pts.getY(0)));
            LabelSite last = map.nodeAt(LabelSite.packKey(pts.getX(n), pts.getY(n)));
            // a piece that continues a path of the same text joins it, at either end
            if (LabelMap.attachLabel(first, last, 0, s, (short) 0, priority, o, pts)) continue;
            // The second try reverses the points, so a piece drawn in the other direction still
            // joins the path at its far end.
            if (LabelMap.attachLabel(last, first, 0, s, (short) 0, priority, o, reversed(pts))) continue;
            text.textSize(s, o, size);
            PathLabel label = new PathLabel(s, size[0], size[1], priority, (short) 0, 0, first, last, o, pts);
            first.addLabel(label);
            last.addLabel(label);
            // The label array starts at 16 and doubles when full.
            if (map.labelCount == map.labels.length) {
                PathLabel[] grown = new PathLabel[map.labelCount * 2];
                System.arraycopy(map.labels, 0, grown, 0, map.labelCount);
                map.labels = grown;
            }
            map.labels[map.labelCount++] = label;
            // The new label keeps o, so the next object is read into a fresh one.
            o = source.createGeoObject();
        }
        // Rewound so that drawing reads the objects from the start again.
        source.reset();

        LabelPlacer placer = new LabelPlacer();
        placer.labelMap = map;
        placer.timeLimit = labeler.maxTileMs;
        labeler.cache = placer;
        placer.place();
        for (int i = 0; i < placer.labels.length; i++) {
            PathLabel l = placer.labels[i];
            if (l.rejected) continue;
            labels.add(toLabelData(l, placer.margin));
        }
    }

    private static PointArray reversed(PointArray p) {
        PointArray r = new PointArray(2, p.size());
        for (int i = 0, n = p.size(); i < n; i++) {
            r.setX(i, p.getX(n - 1 - i));
            r.setY(i, p.getY(n - 1 - i));
        }
        return r;
    }

    /** The placed label as drawn: centred on its anchor, turned by its offset. */
    private static LabelData toLabelData(PathLabel l, int margin) {
        LabelData d = new LabelData();
        d.text = l.text;
        // The placer's widths include its margin, which the drawn box leaves out.
        d.width = (short) (l.width - margin);
        d.height = (short) l.height;
        d.priority = l.priority;
        d.offset = l.angle;
        // The angle is in tenths of a degree: 450 means 45 degrees.
        double a = Math.toRadians(l.angle / 10.0);
        // (x, y) is where the text starts; the anchor is its middle
        d.anchorX = (int) Math.round(l.x + Math.cos(a) * l.width / 2.0);
        // Worked example: at angle 0 with width 100, the anchor is 50 right of (x, y). At 900 it
        // is 50 lower in y.
        d.anchorY = (int) Math.round(l.y - Math.sin(a) * l.width / 2.0);
        d.geoObject = l.edgeObjects != null ? l.edgeObjects[0] : null;
        return d;
    }

    @Override
    public final boolean hasNextLabel() {
        // The boxes enter the store only on the first call. drawn() marks the map as drawn, so the
        // next begin() starts an empty store.
        if (!drawn) {
            drawn = true;
            store.drawn();
            for (int i = 0; i < labels.size(); i++) {
                LabelData d = (LabelData) labels.get(i);
                // The box is centred on the anchor, and odd sizes lose their half pixel to integer
                // division.
                store.add(d.anchorX - d.width / 2, d.anchorY - d.height / 2, d.anchorX + d.width / 2,
                        d.anchorY + d.height / 2, d.text);
            }
        }
        // current starts at -1, so the first call moves to label 0.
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
