package prirotor.cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A store of byte blocks by name, kept in memory. The remote loader keeps the records it fetched
 * here, and a dataset keeps the version its cached records belong to. Each block has a priority
 * (higher is kept longer) and a touch level (lower is more recently needed); when the total size
 * passes the limit, the blocks with the lowest priority and the highest touch level go first.
 */
public class Cache
{
	private static final class Block
	{
		final byte[] data;
		final byte priority;
		int touchLevel;
		long stamp;

		Block(byte[] data, byte priority, long stamp)
		{
			this.data = data;
			this.priority = priority;
			this.stamp = stamp;
		}
	}

	private final Map<String, Block> blocks = new HashMap<String, Block>();

	private long totalBytes = 0;

	/** Total size in bytes above which blocks are dropped. */
	private static final long LIMIT = 32L << 20;

	private long clock = 0;

	public Cache()
	{
	}

	/** Returns the block stored under the id, or null. */
	public final synchronized byte[] retrieve(String id)
	{
		Block b = blocks.get(id);
		if (b == null)
			return null;
		// Reading refreshes the stamp, so among equal blocks the ones read last are dropped last.
		b.stamp = ++clock;
		return b.data;
	}

	public final synchronized boolean exists(String id)
	{
		return blocks.containsKey(id);
	}

	/** Stores a block, replacing any block with the same id. */
	public final synchronized void store(String id, byte priority, byte[] data) throws IOException
	{
		if (data == null)
			throw new IOException("No data to cache for " + id);
		// The new block starts at touch level 0.
		Block old = blocks.put(id, new Block(data, priority, ++clock));
		if (old != null)
			totalBytes -= old.data.length;
		totalBytes += data.length;
		trim();
	}

	public final synchronized void delete(String id)
	{
		Block old = blocks.remove(id);
		if (old != null)
			totalBytes -= old.data.length;
	}

	/** Deletes every block whose id starts with the prefix. */
	public final synchronized void deleteWithPrefix(String prefix)
	{
		// Removing through the iterator is what allows deleting while walking the map.
		for (Iterator<Map.Entry<String, Block>> it = blocks.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Block> e = it.next();
			if (e.getKey().startsWith(prefix)) {
				totalBytes -= e.getValue().data.length;
				it.remove();
			}
		}
	}

	/**
	 * Marks a block as needed: level 1 for the block itself, higher levels for blocks it depends
	 * on that are needed less directly.
	 */
	public final synchronized void touch(String id, int level)
	{
		Block b = blocks.get(id);
		if (b != null) {
			b.touchLevel = level;
			b.stamp = ++clock;
		}
	}

	private void trim()
	{
		if (totalBytes <= LIMIT)
			return;
		ArrayList<Map.Entry<String, Block>> all = new ArrayList<Map.Entry<String, Block>>(blocks.entrySet());
		// Order of dropping: lowest priority first, then highest touch level, then oldest stamp;
		// priority 0 goes before priority 1 whatever its touch level.
		all.sort((a, b) -> {
			Block x = a.getValue(), y = b.getValue();
			if (x.priority != y.priority)
				return x.priority - y.priority;
			if (x.touchLevel != y.touchLevel)
				return y.touchLevel - x.touchLevel;
			return Long.compare(x.stamp, y.stamp);
		});
		// Stops once the total is within the limit; the block just stored is a candidate too, so
		// store can leave nothing under its id.
		for (int i = 0; i < all.size() && totalBytes > LIMIT; i++) {
			blocks.remove(all.get(i).getKey());
			totalBytes -= all.get(i).getValue().data.length;
		}
	}
}
