package prirotor.map;

import prirotor.misc.ConfigNode;

/**
 * Base of layers that code adds to a map, such as the layers of parameter handlers. Subclasses
 * override prepare to read the view and draw to paint.
 */
public abstract class CustomLayer extends Layer {

    protected CustomLayer() {
        super();
    }

    /**
     * Reads the layer settings such as name, visibility and scale range from the element.
     */
    protected CustomLayer(ConfigNode config) {
        super(config);
    }
}
