package prirotor.server.impl;

/**
 * How the labels of a layer are placed. The four preferences are shared constants; a layer's own
 * values are set with the with-methods, each of which returns a changed copy.
 */
public final class LabelStyle {
    /**
     * The KIND_ values tell the four preferences apart. Copies keep the kind of the constant they
     * came from.
     */
    static final int KIND_CORNER = 0;
    static final int KIND_CENTER = 1;
    static final int KIND_CENTER_AVERAGE = 2;
    static final int KIND_CENTER_FIX = 3;

    /** Beside the point, tried at its four corners. */
    public static final LabelStyle CORNER = new LabelStyle("CORNER", KIND_CORNER, 100, (byte) 3, true, -1);
    /** Centred on the point, moved to the corners when the centre is taken. */
    public static final LabelStyle CENTER = new LabelStyle("CENTER", KIND_CENTER, 100, (byte) 0, true, -1);
    /** Centred on the mean of the object's points, moved to the corners when taken. */
    public static final LabelStyle CENTER_AVERAGE = new LabelStyle("CENTER_AVERAGE", KIND_CENTER_AVERAGE, 100, (byte) 0, true, -1);
    /** Centred on the point and never moved. */
    public static final LabelStyle CENTER_FIX = new LabelStyle("CENTER_FIX", KIND_CENTER_FIX, 100, (byte) 0, true, -1);

    /** Name of the placement preference. */
    public final String name;
    final int kind;
    /** Pixels within which a second label with the same text is hidden. */
    public final int labelRepeatDistance;
    /** Pixels between a point and a label beside it. */
    public final byte pointDistance;
    /** Rotated labels are turned so that they never read upside down. */
    public final boolean rotateReadable;
    /** Texts longer than this many characters are broken into lines at spaces; -1 for never. */
    public final int breakLineAt;

    /**
     * The constructor is private, so name and kind always come from one of the four constants.
     */
    private LabelStyle(String name, int kind, int labelRepeatDistance, byte pointDistance,
            boolean rotateReadable, int breakLineAt) {
        this.name = name;
        this.kind = kind;
        this.labelRepeatDistance = labelRepeatDistance;
        this.pointDistance = pointDistance;
        this.rotateReadable = rotateReadable;
        this.breakLineAt = breakLineAt;
    }

    /**
     * Returns a new style; the shared constant is never changed, so other layers using it keep its
     * values.
     */
    public final LabelStyle withLabelRepeatDistance(int distance) {
        return new LabelStyle(name, kind, distance, pointDistance, rotateReadable, breakLineAt);
    }

    /**
     * The distance is a byte, so it can't exceed 127 pixels.
     */
    public final LabelStyle withPointDistance(byte distance) {
        return new LabelStyle(name, kind, labelRepeatDistance, distance, rotateReadable, breakLineAt);
    }

    public final LabelStyle withRotateReadable(boolean readable) {
        return new LabelStyle(name, kind, labelRepeatDistance, pointDistance, readable, breakLineAt);
    }

    /**
     * A length of -1 turns line breaking off.
     */
    public final LabelStyle withBreakLineAt(int length) {
        return new LabelStyle(name, kind, labelRepeatDistance, pointDistance, rotateReadable, length);
    }
}
