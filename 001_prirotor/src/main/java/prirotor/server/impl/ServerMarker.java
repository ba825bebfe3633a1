/*
 * Empty final class with no members or behavior of its own.
 */
package prirotor.server.impl;

public final class ServerMarker {}
