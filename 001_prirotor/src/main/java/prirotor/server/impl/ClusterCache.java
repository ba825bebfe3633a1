/*
 * Tracks loaded DatasetCluster objects in a least-recently-used list and keeps a running byte
 * total taken from each cluster's computeSize. DatasetCluster.attach registers a child through
 * insert, and trim evicts from the head of the list, the oldest end, until the total is under a
 * threshold derived from the limit. Eviction, clear and evictDataset all drop the cluster's cache
 * node and detach it from its parent, so the tree and the list stay in step. Every public method
 * is synchronized on the cache, which guards the list and all counters.
 */
package prirotor.server.impl;

import java.util.NoSuchElementException;

import prirotor.GeoDataset;
import prirotor.RaveException;

public final class ClusterCache {
  private final LruList lru = new LruList();

  /**
   * Byte budget used by trim, 1000 by default; it is passed through BitMath.scale and multiplied
   * by 1024 to get the eviction threshold.
   */
  private int limit;

  /**
   * Sum of computeSize over clusters added by insert, minus those evicted; remove leaves it
   * unchanged because the element stays in the list.
   */
  private int totalBytes;

  /** Used to pause trim execution when no new data has been added since the previous trim call. */
  private int lastTotal = 0;

  /**
   * Lowest list length that trim will not evict below; each trim call adjusts it from the value
   * passed in.
   */
  private int minRetain;

  /** Number of insert and remove operations. */
  private int opCount;

  public ClusterCache() {
    minRetain = 0;
    limit = 1000;
    totalBytes = 0;
    opCount = 0;
  }

  public final synchronized void setLimit(final int limit) {
    this.limit = limit;
  }

  public final synchronized int getLimit() {
    return limit;
  }

  /**
   * Retrieves the number of insert and remove operations since the cache was created.
   */
  public final synchronized int getOperationCount() {
    return opCount;
  }

  /**
   * Inserts the cluster before the given node, or appends it when no node is given.
   */
  final synchronized LruList.ListNode insert(final DatasetCluster element, final LruList.ListNode where) {
    // The new cluster's size is counted here, and trim or evictDataset subtracts the same
    // computeSize later.
    opCount++;
    totalBytes += element.computeSize();
    // With no anchor node the cluster goes to the tail, the most recently used end, and the
    // returned node points at that last position.
    if (where == null) {
      lru.add(element);
      return lru.iteratorAt(lru.size - 1);
    }
    lru.addBefore(element, where.cursor);
    where.last = where.cursor.previous;
    if (where.last == lru.header)
      throw new NoSuchElementException();
    return lru.new ListNode(where.last, where.last.previous);
  }

  /**
   * Moves the node's element to the tail rather than dropping it, marking it as recently used; a
   * null node is ignored and yields null.
   */
  final synchronized LruList.ListNode remove(final LruList.ListNode node) {
    opCount++;
    if (node != null) {
      final Object v = node.next();
      node.remove();
      lru.add(v);
      return lru.iteratorAt(lru.size - 1);
    } else {
      return null;
    }
  }

  public final synchronized void trim(final int minRetain) throws RaveException {
    // Skips all work when nothing was inserted or evicted since the last trim, because the byte
    // total is unchanged.
    if (lastTotal == totalBytes)
      return;

    // A request at or above the current floor raises it to the request plus 2; a lower one only
    // lets it decay a tenth of the way, for example current 12 and request 1 give (108 + 1) / 10 =
    // 10.
    if (minRetain >= this.minRetain)
      this.minRetain = minRetain + 2;
    else
      this.minRetain = (9 * this.minRetain + minRetain) / 10;

    lastTotal = totalBytes;

    DatasetCluster top;

    int thr = BitMath.scale(getLimit()) << 10;

    // Evicts from the head, the least recently used entry, while over the threshold and while more
    // than minRetain clusters remain.
    while (totalBytes > thr && lru.size > this.minRetain) {
      if (lru.size == 0)
        throw new NoSuchElementException();
      top = (DatasetCluster) lru.header.next.element;

      totalBytes -= top.computeSize();
      top.dropCache();

      top.parent.detach(top);

      lru.removeNode(lru.header.next);
    }
  }

  public final synchronized void clear() {
    LruList.ListNode node = lru.iteratorAt(0);
    while (node.hasNext()) {
      final DatasetCluster cluster = (DatasetCluster) node.next();
      cluster.dropCache();
      cluster.parent.detach(cluster);
    }
    // Empties the list by pointing the header at itself, after every cluster has been dropped and
    // detached from its parent.
    lru.header.next = lru.header.previous = lru.header;
    lru.size = 0;
    totalBytes = 0;
  }

  /**
   * Matches clusters by dataset identity and removes each match from the list as it goes,
   * subtracting its size from the byte total.
   */
  public final synchronized void evictDataset(final GeoDataset dataset) {
    for (LruList.ListNode node = lru.iteratorAt(0); node.hasNext();) {
      final DatasetCluster cluster = (DatasetCluster) node.next();
      if (cluster.dataset == dataset) {
        node.remove();

        totalBytes -= cluster.computeSize();
        cluster.dropCache();

        cluster.parent.detach(cluster);
      }
    }
  }
}
