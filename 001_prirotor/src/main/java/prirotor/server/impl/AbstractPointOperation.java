/*
 * Declares an abstract Operation base whose subclasses share protected ArrayList fields, one
 * holding JTS points, one holding weights as doubles and the rest holding strings.
 */
package prirotor.server.impl;

import java.util.ArrayList;

import org.locationtech.jts.geom.Point;

public abstract class AbstractPointOperation extends Operation
{
	protected ArrayList<String> keys;
	protected ArrayList<Point> points;
	protected ArrayList<String> names;
	protected ArrayList<String> labels;
	protected ArrayList<String> codes;
	protected ArrayList<String> tags;
	protected ArrayList<String> aliases;
	protected ArrayList<String> categories;
	protected ArrayList<Double> weights;
}
