package prirotor.server.impl;

import org.apache.log4j.Logger;

public final class TurnRestriction
{
  int fromNodeId;
  int toNodeId;
  byte restrictionCount;
  byte directionMask;
  byte restrictionType;
  TurnRestriction next;
  TurnRestriction previous;

  public TurnRestriction()
  {
    next = previous = null;
  }

  /**
   * Returns whether a turn from the given node is allowed for the given route bit.
   */
  public static boolean isAllowed(final int fromNodeId,
      final TurnRestriction restriction,
      final int routeIn)
  {
    // No restriction list means every turn is allowed.
    if (restriction == null)
      return true;

    for (TurnRestriction p = restriction;p != null;p = p.next)
      if (p.fromNodeId == fromNodeId)
      {
        // single
        if (p.previous == null && p.restrictionCount == 1)
        {
          // allowed if the bit for this route is clear and the mask is not empty
          if (((p.directionMask >> routeIn) & 1) == 0 &&
              (p.directionMask != 0))
            return true;

          return false;
        }

        TurnRestriction.LOG.debug("Multirestriction ignored");
      }

    return true;
  }

  /**
   * Sets p's back link to this node and this node's back link to e; next is left unchanged.
   */
  void link(final TurnRestriction p, final TurnRestriction e)
  {
    if (p != null)
      p.previous = this;

    previous = e;
  }

  private static final Logger LOG = Logger.getLogger("prirotor.server.routemodule." +
      "TurnRestriction");
}
