package prirotor.server.impl;

/**
 * Marker interface shared by the configured services.
 */
public interface GeocodeService {
}
