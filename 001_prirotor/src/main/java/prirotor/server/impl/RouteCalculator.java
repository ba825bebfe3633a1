/*
 * Computes routes over a road network with a cost-ordered best-first search. setForwardLinks seeds
 * the open list from start links, and setReverseLinks registers goal nodes with a separate cost
 * for arriving in each direction; both must run before runInitialSearch. runInitialSearch and
 * continueSearch repeatedly call expandBestNode, which pops the cheapest node, scores it if it
 * matches a goal, and calls relaxNeighbors to push cheaper successors through addToOpenList or
 * updateOpenList. traceRoute then follows the previous-node chain back from a chosen node to build
 * named RouteState groups, and buildPartialLink builds the RouteState for part of a single link.
 * All of these share the open list, the goal arrays, the running goal and start centroids, and
 * four scratch objects.
 */
package prirotor.server.impl;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public final class RouteCalculator {
   static {
      Logger.getLogger("prirotor.server.routemodule.RouteCalculator");
   }

   /**
    * Loads nodes for the search and supplies the network config and the travel mode.
    */
   final RouteContext      context;
   
   // Open list, sorted by descending cost; the cheapest node is last.
   private SearchNode[]    openNodes = new SearchNode[0];

   /**
    * Number of live entries at the front of openNodes; slots past this index hold stale references
    * and are overwritten on insert.
    */
   private int             openNodeCount = 0;
   
   /**
    * Null until addGoalNode runs. After that it holds copies of the goal nodes, with
    * goalForwardCosts and goalBackwardCosts indexed in parallel.
    */
   private SearchNode[]    goalNodes;
   
   /**
    * Extra cost charged when a goal is reached travelling forward; a side that was never set holds
    * Integer.MAX_VALUE / 4.
    */
   private int[]           goalForwardCosts;
   
   private int[] goalBackwardCosts;
   /**
    * Smallest goal cost on either side, set once in runInitialSearch and used as the lower bound
    * in the stop test.
    */
   private int             minCost = 0;
   /**
    * Lowest estimated total over the goals closed so far; bestNode is the node that gave it.
    */
   private int             bestCost = Integer.MAX_VALUE;
   SearchNode              bestNode = null;
   /**
    * Cost of the node most recently popped in expandBestNode.
    */
   private int             currentCost = Integer.MAX_VALUE;
   /**
    * Goal-matching nodes popped from the open list, in the order they were closed.
    */
   final ArrayList<SearchNode>  
                           closedNodes = new ArrayList<SearchNode>();
   /**
    * Popped nodes whose lookup goal flag is set; only filled when maxToFind is above zero.
    */
   final ArrayList<SearchNode>
                           reachedGoals = new ArrayList<SearchNode>();
   private ArrayList<Link2> links;
                           
   ArrayList<Link2>        reverseLinks;
   /**
    * Passed negated to linkTo and accepts, so the same link rules serve a search run from either
    * end.
    */
   boolean                 forwardSearch = true;
   int                     modeIndex = 0;
   
   /**
    * Default only; the constructor replaces it with the scheme's maxSteps.
    */
   int                     maxIterations = 50000;   
   private int             requiredClosedNodes = 1;
   /**
    * When above zero, the search also stops after this many flagged goals are reached; the limit
    * grows by half on the first hit.
    */
   int                     maxToFind = 0;   
   /**
    * Scratch objects shared by relaxLinks and relaxNeighbors. addToOpenList stores copies, so
    * reusing them across iterations does not alter entries already queued.
    */
   private final RouteNode tempPointA = new RouteNode(),
                           tempPointB = new RouteNode();
   private final SearchNode
                           tempNodeA = new SearchNode(),
                           tempNodeB = new SearchNode();
   /**
    * Running centroid of the goal nodes' first points; relaxNeighbors measures its distance
    * heuristic against it.
    */
   private int             xMean;
   private int             yMean;
   private int             goalPointCount = 0;
   /**
    * Running centroid of the start points relaxed by relaxLinks, used only by
    * approxRemainingSteps.
    */
   private int             xStartMean;
   private int             yStartMean;
   private int             relaxedStartCount = 0;
   /**
    * Weight of the distance heuristic, set in runInitialSearch from the context mode.
    */
   private float           heuristicFactor = 0;
   /**
    * Share of travel time in the blended step cost; the remaining 0.2 goes to distance.
    */
   float                   timeWeight = 0.8f;
   /**
    * Initial scale only; runInitialSearch replaces both values with the configured scales before
    * any distance is measured.
    */
   private double          metresPerUnitX = 1.554;
   private double          metresPerUnitY = 2.22;
   
   /**
    * Number of expandBestNode calls. approxRemainingSteps and the loop guard in traceRoute read
    * it.
    */
   int                     iterations = 0;
   
   ViewerListener          cacheEntry;
   
   public RouteCalculator(NetworkConfig config, int mode)
      throws Exception {
      // Builds the routing context from the config; modeIndex then selects the transportation type
      // in the scheme.
      context = new RouteContext(config);
      modeIndex = mode;
      maxIterations = config.scheme.maxSteps;
   }
   
   /**
    * Relaxes, updates the lower cost bounds of the successor nodes of currentNode.
    */
   private void relaxLinks(RouteNode p, int nodeCost, SearchNode currentNode)
      throws Exception {

      // Same object as tempPointB, so its contents are overwritten on each step call.
      RouteNode pOut = tempPointB;
      SearchNode sSuccNode = tempNodeA,
                 sOutNode = tempNodeB;
      
         // Each of p's links is visited once. sOutNode receives the link at p and sSuccNode the
         // node reached through it.
         short linkCount = p.getLinkCount();

         for (byte j = 0; j < linkCount; j++) {
            p.visit(j, sOutNode);

            boolean  forward = p.step(j, pOut, sSuccNode);

            // Skips the link leading back into the start node itself.
            if (sOutNode.sameAs(currentNode) || sSuccNode.sameAs(currentNode))
               continue;
            // linkTo decides whether this link may follow currentNode in the current search
            // direction and mode; rejected links are not relaxed.
            if (!sOutNode.linkTo(currentNode, p, forward, !forwardSearch, modeIndex))
               continue;

            // Successors of a start point inherit the start cost unchanged, so every start point
            // seeds its neighbours at the same cost.
            int curCost = sSuccNode.getCost(),
                cost = nodeCost + 0;

            // Only a strictly lower cost replaces the stored one, so a duplicate or equal path
            // leaves the existing predecessor in place.
            if (cost < curCost) {
               sSuccNode.setCost(cost);
               
               sSuccNode.setForward(forward);
               sSuccNode.setPrevious(currentNode);               
               // A cost of Integer.MAX_VALUE marks a node that has never been reached. Such a node
               // is inserted; a node that already has a cost is repositioned.
               if (curCost == Integer.MAX_VALUE)
                  addToOpenList(sSuccNode);
               else updateOpenList(sSuccNode);
            }
         }

      // Running center of the relaxed start points.
      xStartMean = (relaxedStartCount * xStartMean + p.getX()) / (relaxedStartCount + 1);
      // The mean is updated incrementally with integer division: with two points averaging 10, a
      // new x of 40 gives (2*10 + 40) / 3 = 20.
      yStartMean = (relaxedStartCount * yStartMean + p.getY()) / (relaxedStartCount + 1);
      relaxedStartCount++;
   }
   
   /**
    * Adds the start links to the open list.
    * @param startLinks links to start the search from
    * @throws Exception
    */        

   public final void setForwardLinks(ArrayList<Link2> startLinks)
      throws Exception {
      // Kept so findMatchingLink can map a traced node back to the start link it came from.
      links = startLinks;

      for (Link2 link : startLinks) {

         SearchNode mainNode = new SearchNode();
         RouteNode first = new RouteNode(),
                   last = new RouteNode();
         
         // Key of the endpoint the caller's link id refers to, checked against the loaded node
         // below.
         int endLink = DatasetCluster.keyValue(link.id);

         int dir = link.direction;
         
         context.loadNode(link.id, mainNode);

         LongArrayList links = new LongArrayList();

         mainNode.readFirst(first);
         mainNode.readLast(last);

         mainNode.fillLinks(links);
         
         // trimLinks returns the offset re-expressed for the loaded node, replacing the caller's
         // value.
         link.offset = mainNode.trimLinks(endLink, link.offset, links);

         // When the loaded node does not end at the requested endpoint, directions 1 and 0 swap;
         // -1, meaning either direction, stays as is.
         if ( ! mainNode.hasEndpoint(endLink) ) {
            if ( link.direction == 1 ) dir = 0;
            else if ( link.direction == 0 ) dir = 1;
         }
         
         link.direction = dir;
         
         // Direction 1 disables the forward end and direction 0 disables the backward end; -1
         // enables both.
         boolean processFwd = link.direction != 1,
                 processBwd = link.direction != 0;
         
         // At each end, a cutoff below the stored cost lowers that cost and clears the
         // predecessor, so the start link becomes a root of the search rather than a continuation.
         mainNode.readAhead(first);
         if (mainNode.hasPrevious() && link.cutoff < mainNode.getCost())
            mainNode.clearPrevious();
         if (link.cutoff < mainNode.getCost())
            mainNode.setCost(link.cutoff);
         mainNode.readBehind(last);
         if (mainNode.hasPrevious() && link.cutoff < mainNode.getCost())
            mainNode.clearPrevious();
         if (link.cutoff < mainNode.getCost())
            mainNode.setCost(link.cutoff);

         // Length and speed of the whole link are used to charge the partial distance from the
         // offset to each end.
         int nodeLength = mainNode.getLength();
         byte nodeSpeed = mainNode.getSpeed();
         
         if (processFwd && mainNode.accepts(!forwardSearch, modeIndex)) {            
            mainNode.readAhead(first);
            // Cost to the first end is the covered fraction of length over speed: offset 2500 on a
            // 4000 length at speed 10 adds 2500*4000/10000 = 1000.
            relaxLinks(first, link.cutoff
               + (link.offset * nodeLength) / (nodeSpeed * 1000), mainNode);
         }

         // The other end is relaxed only if the node accepts travel in the opposite search sense.
         if (processBwd && mainNode.accepts(forwardSearch, modeIndex)) {            
            mainNode.readBehind(last);
            // The other end uses the rest of the fraction, 10000 - offset; a speed of 0 makes this
            // throw ArithmeticException.
            relaxLinks(last, link.cutoff
                  + ((10000 - link.offset) * nodeLength) / (nodeSpeed * 1000),
                  mainNode);
         }   
         
         // When the cutoff beat the stored cost, the node's forward flag is set to match direction
         // 1.
         if (link.cutoff < mainNode.getCost())
            mainNode.setForward(link.direction == 1);

         // The caller's link now carries the loaded node's id, which is what findMatchingLink
         // compares against.
         link.id = mainNode.getId();
      }
   }
   
   /**
    * Walks n's links in order and returns the first start link whose id matches and whose
    * direction is -1 or agrees with forward (1 when forward, 0 when not). Returns null when no
    * link qualifies.
    */
   final Link2 findMatchingLink(SearchNode n, boolean forward) throws Exception {
      LongArrayList links = new LongArrayList();
      n.fillLinks(links);

      Link2 match = null;
      
      for (int i = 0; i < links.size(); i++) {
         long id = links.get(i);

         match = null;
         for (Link2 l : this.links) {
            if (l.id != id)
               continue;
            if (l.direction != -1 && l.direction != (forward ? 1 : 0))
               continue;
            match = l;
            break;
         }

         if (match != null)
            break;
      }

      if (match == null)
         return null;
      else return match;
   }

   /**
    * Turns each end link into one or two goal entries. A directed link sets the cost on its
    * matching side only, and a link of direction -1 sets both sides. The ids in endLinks are
    * replaced by node ids.
    */
   public final void setReverseLinks(ArrayList<Link2> endLinks)
      throws Exception {
      reverseLinks = endLinks;

         for (Link2 link : endLinks) {
            SearchNode mainNode = new SearchNode();
            RouteNode first = new RouteNode(),
                     last = new RouteNode();
            // Endpoint key of the original id, read before the id is overwritten below.
            int endLink = DatasetCluster.keyValue(link.id);
            context.loadNode(link.id, mainNode);            
            link.id = mainNode.getId();
            mainNode.readFirst(first);
            mainNode.readLast(last);
            LongArrayList links = new LongArrayList();
            mainNode.fillLinks(links);
            link.offset = mainNode.trimLinks(endLink, link.offset, links);

            if ( ! mainNode.hasEndpoint(endLink) ) {
               // Flips a directed link when the node does not end at the requested endpoint; -1
               // maps back to -1.
               link.direction = link.direction == 1 ? 0 : ( link.direction == 0 ? 1 : -1 );
            }

            mainNode.readAhead(first);   
            // Saved so the check after readBehind can tell whether the far end lands on a
            // different node; if it lands on the same one, no duplicate entry is made.
            short index = mainNode.index;
            
            // addGoalNode's flag selects the side that gets the cost: direction 1 writes the
            // forward cost and direction 0 the backward one.
            if ( link.direction != -1 ) {
               boolean accepts = link.direction == 1;
               addGoalNode(mainNode, link.cutoff, accepts);
            } else {
               addGoalNode(mainNode, link.cutoff, true);
               addGoalNode(mainNode, link.cutoff, false);
            }
               
            
            mainNode.readBehind(last);
            if ( index != mainNode.index ) {
               // For an undirected link the forward cost is written here, and the next call writes
               // the backward cost, since direction -1 is not 1.
               if ( link.direction == -1 ) addGoalNode(mainNode, link.cutoff, true);
               boolean accepts = link.direction == 1;
               addGoalNode(mainNode, link.cutoff, accepts);   
            }
      }
            
   }

   /**
    * Returns the first end link with this id whose direction is compatible: a dir of -1 accepts
    * any link, and a link of direction -1 accepts any dir.
    */
   private Link2 findLinkById(long id, int dir) {
      for ( Link2 l : reverseLinks ) {
         if ( l.id != id ) continue;
         if ( dir == -1 || l.direction == -1 || l.direction == dir )
            return l;
      }
      
      return null;
   }

   /**
    * Searches in two passes so that a link matching dir exactly, for any of n's links, wins over a
    * direction-agnostic match. Returns null if no id matches at all.
    */
   final Link2 findLinkForNode(SearchNode n, int dir) throws Exception {
      LongArrayList links = new LongArrayList();
      n.fillLinks(links);

      for ( int i = 0; i < links.size(); i++ ) {
         Link2 l = findLinkById(links.get(i), dir);
         if ( l != null ) return l;
      }
      
      for ( int i = 0; i < links.size(); i++ ) {
         Link2 l = findLinkById(links.get(i), -1);
         if ( l != null ) return l;
      }
      
      return null;
   }

   /**
    * Adds n as a goal or merges it into an existing one. A node already present, by sameAs, keeps
    * the lower cost on the selected side and does not shift the centroid.
    */
   private void addGoalNode(SearchNode n, int cost, boolean processFwd)
   throws Exception {

      if ( goalNodes != null ) {
         for ( int index = 0; index < goalNodes.length; index++ ) {
            if ( ! goalNodes[index].sameAs(n) ) continue;

            if ( processFwd && goalForwardCosts[index] > cost ) goalForwardCosts[index] = cost;
            else if ( ( ! processFwd ) && goalBackwardCosts[index] > cost ) goalBackwardCosts[index] = cost;

            return;
         }
      }

      // The arrays grow by exactly one slot per new goal and are fully copied each time.
      int resultCount = goalNodes == null ? 1 : goalNodes.length + 1;
      
      SearchNode[] sResult = new SearchNode[resultCount];
      int[] iForwardResult = new int[resultCount],
            iBackwardResult = new int[resultCount];

      if ( goalNodes != null ) {
         System.arraycopy(goalNodes, 0, sResult, 0, this.goalNodes.length);
         System.arraycopy(goalForwardCosts, 0, iForwardResult, 0, this.goalNodes.length);
         System.arraycopy(goalBackwardCosts, 0, iBackwardResult, 0, this.goalNodes.length);
      }

      goalNodes = sResult;
      goalForwardCosts = iForwardResult;
      goalBackwardCosts = iBackwardResult;
      goalNodes[goalNodes.length - 1] = new SearchNode(n);
      // The unset side starts at a quarter of the int range, leaving room to add path costs to it
      // without wrapping.
      goalForwardCosts[goalNodes.length - 1] = Integer.MAX_VALUE / 4;
      goalBackwardCosts[goalNodes.length - 1] = Integer.MAX_VALUE / 4;
      
      if ( processFwd )
         goalForwardCosts[goalNodes.length - 1] = cost;
      else goalBackwardCosts[goalNodes.length - 1] = cost;

      // Running center of the goal nodes.
      
      RouteNode p = new RouteNode();
      // Only the first point of each goal feeds the centroid.
      n.readFirst(p);

      xMean = (goalPointCount * xMean + p.getX()) / (goalPointCount + 1);
      yMean = (goalPointCount * yMean + p.getY()) / (goalPointCount + 1);

      goalPointCount++;
   }   

   public final boolean runInitialSearch()
      throws Exception {

         // setForwardLinks must have queued at least one node. Goals are optional only in
         // maxToFind mode.
         if (openNodeCount <= 0)
            throw new Exception("No start nodes defined");
         if (goalNodes == null && maxToFind == 0)
            throw new Exception("No goal nodes defined");

         // Mode 0 uses 0.3, mode 1 uses 0.5 and any other mode 0.9.
         heuristicFactor = context.getMode() == 0 ? 0.3f : (context.getMode() == 1 ? 0.5f : 0.9f);
         
         int yCenter;
         if (goalPointCount > 0)
            yCenter = yMean;
         else if (openNodeCount > 0) {
            RouteNode p = new RouteNode();
            openNodes[0].readFirst(p);
            yCenter = p.getY();
            // With no goals there is no centroid to aim at, so the heuristic is turned off and the
            // first open node supplies the latitude.
            heuristicFactor = 0;
         } else
            throw new Exception("No start nodes defined");

         metresPerUnitX = context.config.xScale;
         metresPerUnitY = context.config.yScale;
         
         // Coordinate type 1 is treated as degrees: 111000 metres per degree, with x shrunk by the
         // cosine of the latitude. At 60 degrees the x scale becomes xScale * 55500.
         if (context.config.coordType == 1) {
            metresPerUnitY *= 111000;
            metresPerUnitX *= 111000 * Math.cos(yCenter * context.config.yScale
                  * Math.PI / 180);
         }
         
         // Stays Integer.MAX_VALUE when no goal arrays exist.
         minCost = Integer.MAX_VALUE;

         // Skipped when no goal nodes are defined, as in maxToFind mode without goals.
         for (int i = 0; goalForwardCosts != null && i < goalForwardCosts.length; i++) {
            if (goalForwardCosts[i] < minCost)
               minCost = goalForwardCosts[i];
            if (goalBackwardCosts[i] < minCost)
               minCost = goalBackwardCosts[i];
         }

         boolean success = false;
         
         // Each pass expands one node. The three stop checks run before the expansion, so a run
         // ends after at most maxIterations expansions.
         for (int i = 0; i < maxIterations; i++) {            
            if (maxToFind > 0 && reachedGoals.size() >= maxToFind) {
               success = true;
               break;
            }
            
            // Once enough goals are closed, the search stops when the best total is below the
            // cheapest open cost plus the cheapest goal cost. Example: bestCost 500, currentCost
            // 420, minCost 100 gives 500 < 520, so the search stops.
            if (requiredClosedNodes > 0
                  && closedNodes.size() >= requiredClosedNodes
                  && bestCost < currentCost + minCost) {
               success = true;
               break;
            }
            
            // With nothing left to expand, the best goal reached is the best there is.
            if (openNodeCount == 0) {
               success = closedNodes.size() >= requiredClosedNodes;
               break;
            }
                        
            expandBestNode();
         }

         // Running out of iterations still counts as success in maxToFind mode if at least one
         // flagged goal was reached.
         if ( ( ! success ) && ( maxToFind <= 0 || reachedGoals.size() <= 0 ) ) {                   
            return false;
         } else {
            return true;
         }
   }

   /**
    * Resumes after a previous search. Reached goals are relaxed again so the search can pass
    * beyond them. This loop does not check for an empty open list, so expandBestNode throws an
    * Error once nothing is left.
    */
   public final boolean continueSearch()
      throws Exception {
      
      for ( SearchNode r : reachedGoals )
         relaxNeighbors(r);
   
      // With currentCost at 0, the bound test compares bestCost against minCost alone until the
      // next expansion sets currentCost.
      currentCost = 0;
      
      for (int i = 0; i < maxIterations; i++) {
         if (requiredClosedNodes > 0
               && closedNodes.size() >= requiredClosedNodes
               && bestCost < currentCost + minCost)
            return true;               

         if (maxToFind > 0 && reachedGoals.size() >= maxToFind)
            return true;
         
         expandBestNode();
      }
      
      return false;
   }
   
   /**
    * Estimates the expansions still needed as iterations times the square of (distance left plus
    * distance covered) over distance covered. Example: 300 left, 100 covered and 50 iterations
    * give (400/100)^2 * 50 = 800.
    */
   public final int approxRemainingSteps()
      throws Exception {
      if (iterations == 0 || (reachedGoals.size() + closedNodes.size() == 0) || goalPointCount == 0)
         throw new Exception("This method may only be called after some higher level links are found and goal links are defined, approxRemainingSteps().");
      int minDist = Integer.MAX_VALUE;
      int mdStartX = 0,
          mdStartY = 0;

      RouteNode p = new RouteNode();
      
      // Checks both endpoints of every open node to find the point nearest the goal centroid.
      for (int j = 0; j < openNodeCount; j++) {
         SearchNode s = openNodes[j];
         s.readFirst(p);

         int dist = (int) distance(p.getX(), p.getY(), xMean, yMean);

         if (dist < minDist) {
            minDist = dist;
            mdStartX = p.getX();
            mdStartY = p.getY();
         }
         
         s.readLast(p);

         dist = (int) distance(p.getX(), p.getY(), xMean, yMean);         

         if (dist < minDist) {
            minDist = dist;
            mdStartX = p.getX();
            mdStartY = p.getY();
         }
      }

      int minDist2 = (int) distance(mdStartX, mdStartY, xStartMean, yStartMean);
      
      // Clamped to 1 so the divisions below cannot divide by zero.
      if (minDist2 == 0)
         minDist2 = 1;

      int remDist = minDist + minDist2;
      
      // Early estimates are inflated fourfold, which makes the squared factor sixteen times
      // larger.
      if (iterations < 10)
         remDist <<= 2;
      
      double factor = remDist;
      
      factor *= factor;
      factor /= minDist2;
      factor /= minDist2;
      
      return (int) (factor * iterations);
   }
   
   private void expandBestNode()
      throws Exception {
      
      iterations++;
      
      if (openNodeCount == 0)
         throw new Error("No route available");

      // The cheapest node sits at the end of the descending array, so popping it is a decrement.
      final SearchNode n = openNodes[--openNodeCount];

      currentCost = n.getCost();

      // Only the first goal that matches n is scored, because of the break below.
      for (int i = 0; goalNodes != null && i < goalNodes.length; i++) {
         if (!n.matches(goalNodes[i]))
            continue;

         RouteNode endPoint = new RouteNode();
         boolean isFwd = n.isForward();
         if (isFwd) n.readFirst(endPoint);
         else n.readLast(endPoint);
         closedNodes.add(n);
         // Half the node's length is used as the remaining distance inside the goal link.
         int dist = n.getLength() / 2;
         RoutingScheme scheme = context.config.scheme;
         TransportationType transport = scheme.transportationTypes[modeIndex];
         // The division runs in int before the float conversion: a dist of 1000 at speed 50 gives
         // 200.
         float timeEstimate = dist * 10 / Math.min(transport.maxSpeed, n.getSpeed());
         // Blend of time and distance: with timeWeight = 0.8, a time of 50 and a distance of
         // 100 give 50*0.8 + 100*0.2 + 0.5 = 60.5, rounded down to 60.
         int estimate = (int) ( timeEstimate * timeWeight
            +  ( dist * (1 - timeWeight) )
            + 0.5f);
         // The total is path cost, plus the in-link estimate, plus the goal cost for the side n
         // arrives on.
         int estCost = n.getCost() + estimate + (isFwd ? goalForwardCosts[i] : goalBackwardCosts[i]);         
         
         if (estCost < bestCost) {
            bestCost = estCost;
            bestNode = n;
         }
         break;
      }

         if (maxToFind > 0) {
            Network network = n.network;
            Lookup lookup = network.lookup;
            
            // A node counts as reached when its lookup has goal flags and the flag at its index is
            // non-zero.
            boolean reached = lookup.goalFlags != null && lookup.goalFlags[n.index] != 0;
            if (reached) {
               // On the first hit, the limit grows by half with integer division: 4 becomes 6 and
               // 1 stays 1.
               if (reachedGoals.size() == 0) 
                  maxToFind += maxToFind / 2;
                              
               reachedGoals.add(n);
            }
         }
      
      if (n != null) relaxNeighbors(n);
   }
   
   /**
    * Walks predecessors from n, or from n's own stored state when dip is set. Runs of nodes with
    * the same name and level are grouped into RouteState entries, each with summed length and time
    * plus its links and flags. Returns the id of the final point reached, and leaves previousLink
    * on the node where the walk stopped.
    */
   public final long traceRoute(SearchNode n, boolean forward, boolean dip, ArrayList<RouteState> routeStates, SearchNode previousLink)
      throws Exception {

      SearchNode s2 = new SearchNode();
      RouteNode point = new RouteNode();

      if ( dip ) {
         s2.assign(n.network, n.index);
         if ( s2.isForward() ) s2.readBehind(point);
         else s2.readAhead(point);
      } else {
         boolean mv = n.readPrevious(s2);
         
         if ( n.isForward() ) n.readFirst(point);
         else n.readLast(point);
         // If the node has no previous link, or that link has none, the trace ends here and
         // previousLink holds the last node reached.
         if ( ! ( mv && s2.hasPrevious() ) ) {
            // Nothing further to follow from here.
            if ( mv ) previousLink.assign(s2.network, s2.index);
            else previousLink.assign(n.network, n.index);
            return point.getId();
         }
      }

      RouteContext context = this.context; 
      NetworkConfig config = context.config;
      RoutingScheme scheme = config.scheme;
      int modeIndex = this.modeIndex;
      TransportationType transport = scheme.transportationTypes[modeIndex];
      int maxSpeed = transport.maxSpeed;
      int totalLength = 0;
      // Each group starts with 4 time units before any node's time is added.
      int totalTime = 4;
      
      String curName = null;
      byte curLevel = 0;
      RouteState routeState = new RouteState();
      int profileIndex = context.config.profileIndex;
      byte profileMaxLevel = (byte) scheme.maxFuncClasses[profileIndex];  
      routeState.defaultLevel = profileMaxLevel;
                      
      boolean processFwd = s2.isForward();
      
      do {
         String name = s2.getName();
         byte level = s2.getCategory();

         if (curName != null) {
            // A group ends when either the name or the level changes. Its lists, built backward,
            // are reversed into travel order before the group is stored.
            boolean sameName = curLevel == level && curName.equals(name);
            
            if ( ! sameName ) {
               routeState.name = curName;
               routeState.totalLength = totalLength;
               routeState.totalTime = totalTime;
               routeState.maxLevel = curLevel;
               // flip in order right way
               reverseLongRange(routeState.links, 0, routeState.links.size());
               reverseByteRange(routeState.flags, 0, routeState.flags.size());
                                      
               routeStates.add(routeState);
               // More groups than expansions can only come from a predecessor cycle, so the walk
               // is aborted.
               if (routeStates.size() > iterations)
                     throw new Exception("Failed to trace route, loop in graph.");
               
               routeState = new RouteState();
               routeState.defaultLevel = profileMaxLevel;
               totalLength = 0;
               totalTime = 4;
            }                     
         }

         int speed = Math.min(maxSpeed, Math.max(s2.getSpeed(), 1));
         // Rounded-up time with speed clamped to between 1 and maxSpeed: a length of 105 at speed
         // 10 gives 11.
         totalTime += (s2.getLength() + speed - 1) / speed;
         totalLength += s2.getLength();

         curName = name;
         curLevel = level;

           {
               int n2 = routeState.links.size();
               
               // Appends the node's links from position n2; the from and to links are expanded
               // unless their link state is -2.
               s2.network.lookup.addLinks(s2.index, false, n2, routeState.links, routeState.flags);
               short fromLink = s2.network.lookup.fromLinks[s2.index];
               if (s2.network.lookup.linkStates[fromLink] != -2)
                  s2.expandLinks(fromLink, true, n2, routeState.links, routeState.flags);
               short toLink = s2.network.lookup.toLinks[s2.index];
               if (s2.network.lookup.linkStates[toLink] != -2)
                  s2.expandLinks(toLink, false, n2, routeState.links, routeState.flags);
               // A forward node's segment is pre-reversed so the group-wide reversal restores its
               // order. A backward node's flags are flipped between 0 and 1 instead.
               if (processFwd) {
                  reverseLongRange(routeState.links, n2, routeState.links.size());
                  reverseByteRange(routeState.flags, n2, routeState.flags.size());
               } else {
                  for (int i = n2; i < routeState.flags.size(); i++)
                     routeState.flags.set(i, (byte) (routeState.flags.get(i) == 0 ? 1 : 0));
               }
            }
            
            if (processFwd)
               s2.readFirst(point);
            else s2.readLast(point);


         // readPrevious overwrites s2 with its predecessor. If there is none, the end point is
         // read using the direction of the current node.
         if (!s2.readPrevious(s2)) {
            processFwd = s2.isForward();
            if (processFwd)
               s2.readAhead(point);
            else
               s2.readBehind(point);
            break;
         } else if ( ! s2.hasPrevious() ) {
            break;
         }

         processFwd = s2.isForward();
      } while (true);
                     
      routeState.name = curName;
      routeState.maxLevel = curLevel;
      routeState.totalLength = totalLength;
      routeState.totalTime = totalTime;
      
      reverseLongRange(routeState.links, 0, routeState.links.size());
      reverseByteRange(routeState.flags, 0, routeState.flags.size());
      
      // The last group is always added.
      routeStates.add(routeState);

      // previousLink ends on the last node visited, which is the start side of the route.
      previousLink.assign(s2.network, s2.index);
      return point.getId();
   }
   
   /**
    * Relaxes every link leaving n's entry point. The step cost blends travel time and
    * heuristically adjusted length, and a turn penalty is added. In mode 0, a successor that
    * matches a goal may have its stored path kept or replaced according to the goal-inclusive
    * totals.
    */
   private void relaxNeighbors(SearchNode n)
      throws Exception {

      RouteNode p = tempPointA,
                pSucc = tempPointB;
      SearchNode sSuccNode = tempNodeA,
                 sOutNode = tempNodeB;
      
      int oldCost = n.getCost();

      RouteNode in,
                endPoint;
      
      // in is the point whose links are expanded; endPoint is used only for the heuristic
      // distance.
      if ( n.isForward() ) {
         n.readFirst(endPoint = pSucc);
         n.readBehind(in = p);
      } else {
         n.readLast(endPoint = pSucc);
         n.readAhead(in = p);
      }

      // The lower of the costs read before and after the end-point reads is used as the base.
      int nodeCost = Math.min(oldCost, n.getCost());
      int lineDist = n.getLength();        
      float lineCost;
      int maxSpeed;
         {
            // Positive when endPoint is nearer the goal centroid than in. Example: 500 and 400
            // with a factor of 0.3 turn a length of 100 into a lineCost of 130.
            float distance = distance(in.getX(), in.getY(),
                  xMean, yMean)
                  - distance(endPoint.getX(), endPoint.getY(),
                     xMean, yMean);
            TransportationType transport = context.config.scheme.transportationTypes[modeIndex];
            maxSpeed = transport.maxSpeed;
            
            lineCost = lineDist + heuristicFactor * distance;
         }
      
      float lineTime = 10.0f * lineCost / Math.min(maxSpeed, n.getSpeed());
      // Continuing the example, at speed 20 the lineTime is 65, so the step costs 65*0.8 + 130*0.2
      // + 0.5 = 78.5, truncated to 78.
      int stepCost = (int) ( lineTime * timeWeight + ( lineCost * (1 - timeWeight) ) + 0.5f );
      
      RouteNode pOut = tempPointB;
      short linkCount = p.getLinkCount();
   
         for (byte j = 0; j < linkCount; j++) {
            p.visit(j, sOutNode);
            if (sOutNode.sameAs(n))
               continue;

            Network network = sOutNode.network;
            Lookup lookup = network.lookup;
            
            // Nodes whose lookup level is above 10 are never entered.
            if (lookup.nodeLevels[sOutNode.index] > 10)
               continue;

            boolean  forward = p.step(j, pOut, sSuccNode);

            if (!sOutNode.linkTo(n, p, forward, !forwardSearch, modeIndex))
               continue;

            // Adds 20 when the two links share neither their road name nor their road number,
            // treated as a turn.
            int turnCost = !n.getRoadName().equals(sOutNode.getRoadName())
                  && !n.getRoadNumber().equals(sOutNode.getRoadNumber()) ? 20 : 0;
            // The total cost is the base cost plus the step cost plus any turn penalty.
            int curCost = sSuccNode.getCost(),
                cost = nodeCost
                  + stepCost
                  + turnCost;

            if (cost < curCost) {
               // An already reached node is improved only if, counting its goal cost, the new path
               // is not worse than its stored cost plus the cost for the opposite side.
               if (curCost != Integer.MAX_VALUE) {
                  boolean skip = false;

                  if (context.getMode() == 0 && goalNodes != null) {
                        for (int h = 0; h < goalNodes.length; h++) {
                           if (!sSuccNode.matches(goalNodes[h]))
                              continue;

                           int costAligned = forward ? goalForwardCosts[h]
                                    : goalBackwardCosts[h],
                               costAlignedRev = forward ? goalBackwardCosts[h]
                                    : goalForwardCosts[h];
                           int costToReach = cost + costAligned;

                           if (costToReach > sSuccNode.getCost() + costAlignedRev)
                              skip = true;

                           break;
                        }
                  }

                  if (skip)
                     continue;
               }
               
               sSuccNode.setCost(cost);
               
               sSuccNode.setPrevious(n);
               sSuccNode.setForward(forward);
               if (curCost == Integer.MAX_VALUE)
                  addToOpenList(sSuccNode);
               else updateOpenList(sSuccNode);
            } else {
               // A node that is not cheaper can still be taken over in mode 0 when its
               // goal-inclusive total beats the stored one. It is rewritten in place, without
               // moving it in the open list.
               boolean skip = false;
               
               if ( context.getMode() == 0 && goalNodes != null ) {
                     for (int h = 0; h < goalNodes.length; h++) {
                        if (!sSuccNode.matches(goalNodes[h]))
                           continue;

                        int costAligned = forward ? goalForwardCosts[h]
                                 : goalBackwardCosts[h],
                            costAlignedRev = forward ? goalBackwardCosts[h]
                                 : goalForwardCosts[h];
                        int costToReach = cost + costAligned;

                        // Example: cost 120 with an aligned goal cost of 10 gives 130. Against a
                        // stored 100 plus 50 from the opposite side, 130 < 150, so the node is
                        // rewritten.
                        if (costToReach < sSuccNode.getCost() + costAlignedRev)
                           skip = true;

                        break;
                     }
               }

               if ( skip ) {                   
                  sSuccNode.setCost(cost);
                  
                  sSuccNode.setPrevious(n);
                  sSuccNode.setForward(forward);
               }
            }
         }
   }  
   
   /**
    * Moves node to its correct position in the open list, adding it if it is not there.
    */
   private void updateOpenList(SearchNode node) {
      // The entry is found by a linear sameAs scan. If it is not there, curPos stays -1, no swaps
      // run, and the node is inserted instead.
      int curPos = -1;

      for (int i = 0; i < openNodeCount; i++) {
         if (openNodes[i].sameAs(node)) {
            curPos = i;
            break;
         }
      }

      int key = node.getCost();

      // A higher cost moves the entry toward the front of the array, keeping the cheapest node at
      // the end.
      for (; curPos > 0 && key > openNodes[curPos - 1].getCost(); curPos--) {
         SearchNode swap = openNodes[curPos];
         openNodes[curPos] = openNodes[curPos - 1];
         openNodes[curPos - 1] = swap;
      }

      if (curPos >= 0) {
         for (; curPos < openNodeCount - 1
               && key < openNodes[curPos + 1].getCost(); curPos++) {
            SearchNode swap = openNodes[curPos];
            openNodes[curPos] = openNodes[curPos + 1];
            openNodes[curPos + 1] = swap;
         }
      } else addToOpenList(node);
   }  
   

   /**
    * Inserts a copy of the node into the open list, keeping it sorted by descending cost.
    */
   private void addToOpenList(SearchNode node) {
      // Capacity grows as count * 3/2 + 3: 0 becomes 3, then 7, then 13.
      if (openNodeCount == openNodes.length) {
         SearchNode[] sHeapGrown = new SearchNode[openNodeCount * 3 / 2 + 3];
         System.arraycopy(openNodes, 0, sHeapGrown, 0, openNodeCount);
         openNodes = sHeapGrown;
      }

      int key = node.getCost();
      int j = openNodeCount - 1;

      // Entries not costlier than key shift up one slot. The copy lands just after the last
      // costlier entry, so among equal costs the older entry is popped first. Example: [90, 50,
      // 20] plus 50 gives [90, 50new, 50, 20].
      for (; j >= 0; j--) {
         if (openNodes[j].getCost() > key) {
            openNodes[j + 1] = new SearchNode(node);
            openNodeCount++;
            return;
         } else
            openNodes[j + 1] = openNodes[j];
      }

      openNodes[0] = new SearchNode(node);
      openNodeCount++;
   }
   
   /**
    * Euclidean distance in metres using the per-axis scales, truncated to a whole number before it
    * is returned as a float.
    */
   private float distance(int x, int y, int x2, int y2) {
      double dx = (x2 - x) * metresPerUnitX,
             dy = (y2 - y) * metresPerUnitY;
      
      return (int) Math.sqrt(dx * dx + dy* dy);
   }
   
   /**
    * Builds a RouteState for the part of linkId cut at distance, which is on a 0 to 10000 scale.
    * The piece runs toward or away from focusNode, and hasDirection decides the flag direction.
    * Returns null when a split link would leave an empty piece.
    */
   public final RouteState buildPartialLink(long linkId, int distance, long focusNode, boolean hasDirection)
      throws Exception {
      RouteState s = new RouteState();
      RoutingScheme scheme = context.config.scheme;
      int profileIndex = context.config.profileIndex;
      s.defaultLevel = (byte) scheme.maxFuncClasses[profileIndex];
      SearchNode sNode = new SearchNode();
      context.loadNodeAt(linkId, sNode);
            
      sNode.fillLinks(s.links);

      boolean hadManyLinks = s.links.size() > 1 && sNode.isSplit();
            
      // Example: distance 5000 on a length of 100 gives 500000. Segments with times 30 and 40 use
      // up 300000, then the second holds the rest, so splitDist = 200000 / 40 = 5000.
      int countLeft = distance * sNode.getLength();

      for (int linkCount = 0; linkCount < s.links.size(); linkCount++) {
         // sNode is reloaded with each segment in turn.
         sNode.network.nodeLoader.loadAt(s.links.get(linkCount), sNode);
         int linkDist = sNode.getTime();

         if (countLeft - linkDist * 10000 <= 0) {
            int splitDist = linkDist == 0 ? 0 : countLeft / linkDist;
            long oneId = sNode.getId();
            
            s.maxDistance = splitDist;      
            s.name = sNode.getName();
            s.maxLevel = sNode.getCategory();
            
            RouteNode pFocus = new RouteNode();
            sNode.readLast(pFocus); 
            
            // The piece runs toward the focus when the split segment's last point is the focus
            // node.
            boolean atFocus = pFocus.getId() == focusNode;
            boolean fwd = atFocus;
            
            // Without a set direction the piece is traversed opposite to its link order.
            if ( ! hasDirection ) fwd = ! fwd; 
            
            if (!atFocus) {         
               // Away from the focus, the part before the split is kept, and links after the split
               // segment are popped from the end.
               s.totalLength = splitDist * sNode.getTime() / 10000;

               if (hadManyLinks) {
                  if (splitDist == 0)
                     return null;
               } else {
                  while ( s.links.peek() != oneId )
                     s.links.pop();
               }
            } else {
               // Toward the focus, the rest of the segment is kept, and links before the split
               // segment are removed from the front.
               s.totalLength = (10000 - splitDist) * sNode.getTime() / 10000;

               if (hadManyLinks) {
                  if (splitDist == 10000)
                     return null;
               } else {
                  while ( s.links.get(0) != oneId )
                     s.links.removeAt(0);
               }
            }
            
            if (! fwd ) reverseLongRange(s.links, 0, s.links.size());

            // Every other kept segment adds its full time to the length.
            for ( int i = 0; i < s.links.size(); i++ ) {
               if ( s.links.get(i) == oneId ) continue;
               SearchNode tempNode = new SearchNode();
               context.loadNode(s.links.get(i), tempNode);
               
               s.totalLength += tempNode.getTime();
            }

            // Integer division by the segment speed, capped at the mode's top speed as in
            // traceRoute; a speed of 0 throws ArithmeticException.
            s.totalTime = s.totalLength / Math.min(sNode.getSpeed(), scheme.transportationTypes[modeIndex].maxSpeed);
            
            // Flags are padded to match the links, all marked with the piece's direction.
            while (s.flags.size() < s.links.size()) {         
               s.flags.push((byte) ( fwd ? 1 : 0 ) );
            }
            
            // Split links are cut at the partial offsets.
            if (sNode.isSplit()) {        
              LongArrayList theLinks = new LongArrayList();
              ByteArrayList theFlags = new ByteArrayList();
              
              SearchNode partNode = new SearchNode();
               for (int i = 0; i < s.links.size(); i++) {
                  context.loadNodeAt(s.links.get(i), partNode);
                  
                  int offsLow = 0;
                  int offsHigh = 10000;
                  
                  // Only the split segment is cut; the other segments keep the full 0 to 10000
                  // range.
                  if ( s.links.get(i) == oneId ) {
                     if ( atFocus ) offsLow = splitDist;
                     else offsHigh = splitDist;
                  }

                  int start = theLinks.size();
                  partNode.splitLinks(offsLow, offsHigh, theLinks, theFlags);
                  
                  // keep the traversal directions correct.
                  if (s.flags.get(i) == 0) {
                     reverseLongRange(theLinks, start, theLinks.size());
                     reverseByteRange(theFlags, start, theLinks.size());
                     for (int k = start; k < theFlags.size(); k++)
                        theFlags.set(k, (byte) (theFlags.get(k) == 1 ? 0 : 1));
                  }
               }
              
              s.links = theLinks;
              s.flags = theFlags;
              
              // After cutting, each piece covers its whole link, so the maximum distance is full
              // scale.
              s.maxDistance = 10000;        
            }
            
            return s;
         }

         countLeft -= linkDist * 10000;
      }

      // Reached when distance lies beyond the summed times of all segments.
      throw new Exception("Internal, part of link not found.");
   }

   /**
    * Reverses the half-open range [x, y) in place: with x = 2 and y = 5, entries 2 and 4 swap and
    * entry 3 stays.
    */
   static void reverseLongRange(LongArrayList A, int x, int y) {      
      for (int i = 0; i < (y - x) / 2; i++) {
         long temp = A.get(x + i);
         A.set(x + i, A.get((y - 1) - i));
         A.set((y - 1) - i, temp);
      }
   }


   /**
    * Same in-place reversal of the range [x, y) for byte lists.
    */
   static void reverseByteRange(ByteArrayList A, int x, int y) {      
      for (int i = 0; i < (y - x) / 2; i++) {
         byte l = A.get(x + i);
         A.set(x + i, A.get((y - 1) - i));
         A.set((y - 1) - i, l);
      }
   }

   /**
    * A start or end link: a link id, an offset along it on a 0 to 10000 scale, a travel direction,
    * and the cost the search starts or ends with.
    */
   final static class Link2 implements Cloneable {
      long      id;
      final int cutoff;
      int       offset;
      int       direction;     // -1 = either direction, otherwise 0 or 1

      Link2(long id, int offset, int direction, int cutoff) {
         this.id = id;
         this.offset = offset;
         this.direction = direction;
         this.cutoff = cutoff;
      }

      @Override
      protected final Object clone()
         throws CloneNotSupportedException {
         // Object.clone copies the fields, and all of them are primitives, so the copy is
         // independent of the original.
         return super.clone();
      }
      
      /**
       * Mirrors the link: an offset of 2500 becomes 7500, directions 0 and 1 swap, and -1 is left
       * unchanged.
       */
      public final void reverse() {
         offset = 10000 - offset;
         if (direction == 1)
            direction = 0;
         else if (direction == 0)
            direction = 1;
      }
   }

   
}
