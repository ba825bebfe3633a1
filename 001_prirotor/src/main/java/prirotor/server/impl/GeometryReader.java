package prirotor.server.impl;

/**
 * A source of geometries for the area processing: writes the shapes within a requested extent to
 * a sink, tagged with their category.
 */
public abstract class GeometryReader
{
	/**
	 * Called once per requested extent. The results go to response, not to a return value.
	 */
	public abstract void handle(WorldRect request, PointSink response);
}
