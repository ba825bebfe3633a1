/*
 * Reads one transportation type from config: its name, whether it follows the direction of travel,
 * its speed limit and its access attributes. A single "access" node serves both directions;
 * otherwise forward and reverse access come from "accessFwd" and "accessRev".
 */
package prirotor.server.impl;

import prirotor.ClassObject;
import prirotor.misc.ConfigNode;

public final class TransportationType
{
  String name;
  RoutingAttribute access;
  RoutingAttribute accessReverse;
  RoutingAttribute accessDefault;

  boolean obeyDirTravel = true;
  int maxSpeed = 9999; // configured in km/h, stored in m/s

  final ConfigNode configNode;

  public TransportationType(final ConfigNode config, final int typeIndex,
      final ClassObject fromclass)
  throws Exception
  {
    configNode = config;

    name = config.getValue("name");

    obeyDirTravel = config.getValue("obeyDirTravel", obeyDirTravel);
    maxSpeed = config.getValue("maxSpeed", maxSpeed);
    // Rounds to the nearest m/s: 100 km/h gives 100 / 3.6 + 0.5 = 28.28, stored as 28; the 9999
    // default becomes 2778.
    maxSpeed = (int)(maxSpeed / 3.6 + 0.5); // km/h => m/s

    ConfigNode accessNode = config.getSubNode("access");

    if (accessNode == null)
    {
      accessNode = config.getSubNode("accessFwd");
      access = new RoutingAttribute(accessNode, fromclass);

      accessNode = config.getSubNode("accessRev");
      accessReverse = new RoutingAttribute(accessNode, fromclass);
      return;
    }

    access = new RoutingAttribute(accessNode, fromclass);
    accessReverse = access;
  }
}
