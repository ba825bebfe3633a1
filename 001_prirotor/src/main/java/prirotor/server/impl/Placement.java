/*
 * Immutable value holding a target Url, an x and a y offset, and a SharedResources reference, all
 * set once in the constructor.
 */
package prirotor.server.impl;

import prirotor.SharedResources;

public final class Placement {
    public final Url target;
    public final SharedResources resources;
    public final double offsetX;
    public final double offsetY;
    
    public Placement(Url target, double offsetX, double offsetY, SharedResources resources) {
        this.target = target;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.resources = resources;
    }
}
