/*
 * Holds a cached dynamic source with its dataset's classes, info class and axis-0 factor.
 */
package prirotor.server.impl;

import prirotor.ClassObject;
import prirotor.server.vectormodule.dynamic.DynamicDataSource;

final class DynamicSourceEntry {
	DynamicDataSource dataSource;
	ClassObject[] classes;
	ClassObject info;
	double factor;
}
