package prirotor.server.impl;

/** The values of the road segments that the cost models read, indexed by segment id. */
public class SegmentData {
    /** Length in metres. */
    public final float[] lengths;
    /** Speed in metres per second. */
    public final float[] speeds;
    /** Road class, 0 (most important) to 18: the index into RoadCostModel.classCosts. */
    public final byte[] classes;

    /**
     * The given arrays are kept as they are. All three are read with the same segment id.
     */
    protected SegmentData(float[] lengths, float[] speeds, byte[] classes) {
        this.lengths = lengths;
        this.speeds = speeds;
        this.classes = classes;
    }
}
