package prirotor.server.impl;

/**
 * A node of a route network, referenced by its route and its index
 * within that route's lookup.
 */
public final class RouteNode
{
  /**
   * index is the node's 0-based slot in network.lookup; ids and toString show it 1-based.
   */
  short index;
  Network network;

  public RouteNode()
  {
  }

  RouteNode(final Network network, final short index)
  {
    this.network = network;
    this.index = index;
  }

  public final long getId()
  {
    // The id is 1-based, so index 0 is node 1; the page's group is in the upper half.
    return ((long) network.lookup.getGroup() << 32) | (index + 1);
  }

  @Override
  public final String toString()
  {
    return "Node " + network.lookup.name + ":" + (index + 1) +
    		"[" + getX() + "," + getY() + "]";
  }

  final void set(final Network network, final short index)
  {
    this.network = network;
    this.index = index;
  }

  /**
   * Gets the node degree
   */
  public final short getLinkCount()
  {
    final Lookup lk = network.lookup;

    short l = RouteNode.lengthOf(index, lk);

    // A neighbour lookup in another group adds its links to the degree; a neighbour in the same
    // group adds nothing.
    if (lk.neighbors[index] != null && lk.neighbors[index].getGroup() != lk.getGroup())
      l += RouteNode.lengthOf(lk.nextIndex[index], lk.neighbors[index]);

    return l;
  }

  /**
   * Gets the number of links of the node in the given lookup.
   */
  private static short lengthOf(final short index, final Lookup lk)
  {
    // offsets holds cumulative link counts ending at each node, so node 0's count is its own
    // offset.
    if (index == 0)
      return lk.offsets[index]; // offset from 0

    // For example, offsets of 3 and 5 at nodes 0 and 1 give node 1 two links, at slots 3 and 4.
    return (short) (lk.offsets[index] - lk.offsets[index -1]);
  }

  /**
   * Gets the link index of an index of the node.
   */
  public final short getLinkIndex(final byte l)
  {
    return RouteNode.getLinkAt(network.lookup, index, l);
  }

  /**
   * Gets the link index of an index of the node.
   */
  private static short getLinkAt(final Lookup lk, final int nodeIx, final byte l)
  {
    // The first link of a node sits just after the previous node's cumulative offset.
    final int s = (nodeIx == 0) ? 0 : lk.offsets[nodeIx - 1] & 0xFFFF;

    return lk.links[s + l];
  }

  /**
   * Adds the link with the given index at this node to the search.
   * Indexes beyond the links of this lookup refer to the neighbouring lookup.
   */
  public final void visit(final byte l, final SearchNode search) throws Exception
  {
    final short len = RouteNode.lengthOf(index, network.lookup);

    // Link numbers at or above this lookup's count continue into the neighbour lookup, renumbered
    // from 0 there.
    if (l >= len)
    {
      // Use line in the next route
      final Lookup lk = network.lookup;
      final Lookup nextLk = lk.neighbors[index];

      search.addNode(
        network.forwardTo(nextLk),
        RouteNode.getLinkAt(nextLk, network.lookup.nextIndex[index], (byte) (l - len)));

      return;
    }

    search.addNode(network, getLinkIndex(l));
  }

  /**
   * Take a step from this node along the link with the given index
   * and push the given node on the search.
   * @return Returns false if the given node was reached.
   */
  public final boolean step(final byte idx, final RouteNode target, final SearchNode search) throws Exception
  {
    final short len = RouteNode.lengthOf(index, network.lookup);

    // Link numbers past this lookup's links are resolved against the neighbour lookup at
    // nextIndex.
    if (idx >= len)
      return RouteNode.stepTo(network.lookup.nextIndex[index], network.forwardTo(network.lookup.neighbors[index]),
          (byte) (idx - len), target, search);

    return RouteNode.stepTo(index, network, idx, target, search);
  }

  private static boolean stepTo(final short nodeIx,
                                Network nextNetwork,
                                final byte l,
                                final RouteNode target,
                                final SearchNode search) throws Exception
  {
    final Lookup nextLk = nextNetwork.lookup;

    // Get this node on the next page
    final short nextLink = RouteNode.getLinkAt(nextLk, nodeIx, l);

    search.addNode(nextNetwork, nextLink);

    // Push next node on the stack
    search.push(target);

    // The target is matched by node index and by the identity of the route object.
    if (target.index == nodeIx && target.network == nextNetwork)
    {
      // Connected, so save the route
      search.addRoute(target);
      return false;
    }

    return true;
  }

  /**
   * Get the x coord.
   */
  public final int getX()
  {
    return network.lookup.xs[index];
  }

  /**
   * Get the y coord.
   */
  public final int getY()
  {
    return network.lookup.ys[index];
  }

  final void traverse(final SearchNode search, final boolean recordLinks) throws Exception
  {
    for (;;)
    {
      // nextIndex holds a node index, or one of the markers -1, -2 and -3 tested below.
      final short[] nextIx = network.lookup.nextIndex;

      // -2: no further traffic from this node
      if (nextIx[index] == -2)
        return;

      if (nextIx[index] == -1)
      {
        // -1: not linked yet, try to connect
        network.context.connector.connectAt(getX(), getY(), network.context, null);

        // The first connect is given null, the second this lookup; the loop stops only if both
        // leave the node unlinked.
        if (nextIx[index] == -1)
        {
          // Still no link, retry with this lookup
          network.context.connector.connectAt(getX(), getY(), network.context, network.lookup);

          if (nextIx[index] == -1)
          {
            Lookup.LOG.debug("Not connected at " + getX() + "," + getY());

            return;
          }
        }
      }
      else if (nextIx[index] == -3)
      {
        // -3: link pending, connect it
        network.lookup.connect(index, network.context);

        // Treat a failed connection as the end of the route
        if (nextIx[index] == -2)
          return;
      }

      // If next is in another group, then done
      if (network.lookup.neighbors[index].getGroup() != network.lookup.getGroup())
        return;

      // Step to next node
      moveToNext();

      // Only link 0 is followed; any other links of a connected node are logged and skipped.
      if (getLinkCount() != 1)
        Lookup.LOG.info("Multiple links in connected node");

      final short link = getLinkIndex((byte)0);

      // Record the link if requested
      if (recordLinks)
        search.addNode(network, link);

      // Step to the other end of the link
      if (network.lookup.fromIndex[link] == index)
        index = network.lookup.toIndex[link];
      else
        index = network.lookup.fromIndex[link];

      // Repeat - check next node for turns and end of link
    }
  }

  /**
   * Move to the next link point or inter-route node.
   * Ensure that RouteNode index is on the correct route and node.
   */
  final void moveToNext() throws Exception
  {
    final short oldIdx = index;

    // The old index is kept so the neighbour is read for the node being left, not the new one.
    index = network.lookup.nextIndex[oldIdx];
    network = network.forwardTo(network.lookup.neighbors[oldIdx]);
  }
}
