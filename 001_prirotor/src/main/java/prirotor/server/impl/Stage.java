/*
 * Link in a chain of stages, each of which evaluates an area into a ByteGrid. The base forward
 * method only hands the reason on to next, and the chain ends at a null next.
 */
package prirotor.server.impl;

public abstract class Stage {

    public Stage next;
    public final String label;

    public Stage(String label, Stage next) {
        this.label = label;
        this.next = next;
    }

    public abstract ByteGrid evaluate(WorldRect area, int width, int height, String tileName)
                                                                         throws EvaluationException;

    public void forward(String reason) {
        if (next != null) {
            next.forward(reason);
        }
    }

}
