/*
 * Builds one node of a tree of geocoding partitions from configuration. Each node has a bounding
 * box, main and alias element tables, an optional subpartition loader, a prefix set and an
 * optional normalizer. A partition links to a parent already in the shared list, so that list must
 * be filled parents first. collectPartitions walks the tree for leaves whose box overlaps a query.
 * resolveObject and resolveObjectDirect climb parent links to the partition whose minLevel covers
 * an id, and resolveTokens loads an item's details and scores it against its feature type names
 * through normalize.
 */
package prirotor.server.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;

public final class GeocodePartition {
	@NonNull
	final String name;
	GeocodePartition parent;
	final ArrayList<GeocodePartition> children = new ArrayList<>();
	/**
	 * An id belongs here when AddressItem.partitionOf(id) is at least minLevel; with the default
	 * 0, any partitionOf value of 0 or more is covered.
	 */
	private int minLevel = 0;

	ElementTable mainIndex, aliasIndex;

	SubPartitionLoader subpartIndex;
	/**
	 * Ordered xmin, ymin, xmax, ymax; a bound that is not configured stays open at
	 * ±Double.MAX_VALUE.
	 */
	final double[] bounds = new double[4];

	/**
	 * Never null after construction, and it may be a set shared with other partitions through
	 * prefixListsById.
	 */
	@Nullable
	private Set<String> prefixes;
	int geolib = 1;
	@Nullable
	private final GeocodeConfig normalizer;

	static final Logger log = Logger.getLogger("prirotor.server.geocodemodule.GCPartition");


	public GeocodePartition(final ConfigNode config, final List<GeocodePartition> partitionList,
                            final GeocoderDatabase database, final String indexName,
						    final Map<String, GeocodeConfig> normalizers, final Map<String,
                            Set<String>> prefixListsById, final boolean useKeyCache, final boolean useFullCache)
					        throws Exception {

		name = config.getValue("name");
		geolib = config.getValue("geolib", geolib);

		log.trace("Initializing partition " + name);

		final String normalizerName = config.getValue("normalizer", (String) null);
		normalizer = normalizerName == null ? null : normalizers.get(normalizerName);
		// A name that is configured but unknown only logs, and the partition then runs without
		// normalization.
		if (normalizerName != null && !(normalizerName.isEmpty()) && normalizer == null) {
            log.trace("No normalizer named " + normalizerName + " configured.");
        }
		minLevel = config.getValue("minLevel", minLevel);

		// Without an xmin value the x bounds are read from _xmin and _xmax
		bounds[0] = config.getValue(config.hasValue("xmin") ? "xmin" : "_xmin", -Double.MAX_VALUE);
		bounds[1] = config.getValue("ymin", -Double.MAX_VALUE);
		// The same hasValue check picks the key family, so xmin and xmax are read as a pair, or
		// _xmin and _xmax are.
		bounds[2] = config.getValue(config.hasValue("xmin") ? "xmax" : "_xmax", Double.MAX_VALUE);
		bounds[3] = config.getValue("ymax", Double.MAX_VALUE);
		final boolean useMemoryIndex = config.getValue("useMemoryIndex", true);

		final String id = config.getValue("prefixid");		//Multiple partitions can use the same prefix list
		// A list goes into the map only when this config gives prefixes; otherwise this partition
		// keeps its own empty set, and later partitions with the same id read their own config.
		prefixes = prefixListsById.get(id);
		if (prefixes == null) {
			prefixes = new HashSet<>();
			final String[] prefixArray = config.getValue("prefixes", (String[])null);
			if (prefixArray != null) {
				prefixes.addAll(Arrays.asList(prefixArray));
				prefixListsById.put(id, prefixes);
			}
		}
		// Only partitions already in partitionList can match; when none matches, parent stays null
		// and this partition acts as a root.
		final String parentName = config.getValue("parent", (String) null);
		if (parentName != null && !parentName.isEmpty()) {
			for (final GeocodePartition part : partitionList) {
				if (!part.name.equals(parentName)) {
                    continue;
                }
                parent = part;
                parent.children.add(this);
                break;
            }
			if (parent == null) {
                log.debug("Parent partition " + parentName + " for " + name + "not found. Note, parents must be declared before children.");
            }
		}
		// The memory index reads main_<name>.idx and alias_<name>.idx under indexName; the other
		// branch builds ElementTables from the database with no index files.
		if (useMemoryIndex) {
			log.trace("Using memory index.");
			mainIndex = new IndexedGeocodeTable(database, false, indexName + File.separator + "main_" + name + ".idx", name, useKeyCache, useFullCache);
			aliasIndex = new IndexedGeocodeTable(database, true, indexName + File.separator + "alias_" + name + ".idx", name, useKeyCache, useFullCache);
		}else {
			log.trace("Not using memory index.");
			mainIndex = new ElementTable(database, false, name, useFullCache);
			aliasIndex = new ElementTable(database, true, name, useFullCache);
		}
		try {
			// subpartIndex stays null when this constructor throws.
			subpartIndex = new SubPartitionLoader(database, indexName + File.separator + "subparts_" + name + ".idx", name);
		} catch (final Exception e) {	// The subpartition index is optional; failures are ignored.
		}
		log.trace("Partition " + name + " initialized.");

	}

	public final GeocodePartition getChild(final int index) {
		return children.get(index);
	}

	/**
	 * Adds the leaf partitions whose bounds overlap the box around the query position.
	 * @param queryParams the query position and radius.
	 * @param results the list to add the results to
	 */
	public final void collectPartitions(final SearchSettings queryParams, final ArrayList<GeocodePartition> results) {
		final DistanceUnit units = queryParams.parent.units;
		// The meter radius is converted by units.fromMeters into coordinate units before the box
		// is built.
		final double radius = units.fromMeters(queryParams.radius);
		// The x half-width is widened by 1/cos(latitude), as DatasetClassIndex widens its x side,
		// because x distances shrink away from the equator.
		final double xradius = radius / units.cosLat(queryParams.y);

		final double[] query = new double[4];
		query[0] = queryParams.x - xradius;
		query[1] = queryParams.y - radius;
		query[2] = queryParams.x + xradius;
		query[3] = queryParams.y + radius;

		// A miss prunes the whole subtree. Only leaves are added, so an inner partition never
		// appears in results itself.
		if (!DistanceUnit.boxesOverlap(query, bounds)) {
            return;
        }
        if (children.size() == 0) {
			results.add(this);
		}else {
			final int size = children.size();
			for (int i = 0; i < size; ++i) {
				getChild(i).collectPartitions(queryParams, results);
			}
		}
	}

	/**
	 * Depth-first: true when this partition or any descendant has a name in nameSet.
	 */
	boolean hasNameInTree(final Set<String> nameSet) {
		if (nameSet.contains(name)) {
            return true;
        }
        for (final GeocodePartition child : children) {
			if (child.hasNameInTree(nameSet)) {
                return true;
            }
        }
		return false;
	}

	/**
	 * Applies the normalizer's first eight abbreviation levels in order, skipping null ones, so
	 * levels must hold at least eight entries. It then moves a known prefix behind the rest: with
	 * prefix "SAN", "SAN JOSE" has its last space at 3 and becomes "JOSE|SAN".
	 */
	final String normalize(String address) {
		if (normalizer != null) {
			final GeocodeConfig norm = normalizer;
			final StringBuilder buf = new StringBuilder(address);
			final AddressAbbreviations[] levels = norm.levels;
			for (int i = 0; i < 8; i++) {
				final AddressAbbreviations level = levels[i];
				if (level != null) {
                    level.apply(buf);
                }
			}
			address = buf.toString();
		}
		// Spaces are scanned from the end, so with prefixes "A" and "A B" the address "A B C"
		// becomes "C|A B". A prefix followed only by a trailing space is skipped and the scan
		// moves left.
		int index = address.lastIndexOf((byte) ' ');
		while (index > 0) {
			if (prefixes.contains(address.substring(0, index))) {
				if (address.length() > index + 1) {
                    return address.substring(index + 1) + '|' + address.substring(0, index);
                }
			}
			index = address.lastIndexOf((byte) ' ', index - 1);
		}
		return address;
	}

	/**
	 * Climbs from this partition to the first ancestor that covers the id and reads the item
	 * through mainIndex.getById, tagging it with that partition. Some partition on the chain must
	 * cover the id; past the root, part is null and the next call throws NullPointerException.
	 */
	public final AddressItem resolveObject(final int id, final SearchSettings queryParams) throws RaveException {
		GeocodePartition part = this;
		while (true){
			if (part.coversLevel(id)){
				final AddressItem item = part.mainIndex.getById(id, queryParams);
				item.partition = part;
				return item;
			}
			part = part.parent;
		}
	}

	private boolean coversLevel(final int id) {
		if (AddressItem.partitionOf(id) >= minLevel) {
            return true;
        }
		return false;
	}

	public final void resolveTokens(final AddressItem item, final SearchSettings queryParams) throws RaveException {
		if (item.hasTypeId()) {
			return;	// Already resolved
		}
		// Alias items read their details from the alias table, the others from the main table.
		if (item.hasAlias()) {
            aliasIndex.loadDetails(item, queryParams);
        } else {
            mainIndex.loadDetails(item, queryParams);
        }
		if (item.hasFeatureType()) {
			// The labelled block lets the alias case skip the non-alias case. In both cases, a
			// found item that differs from this one is placed between it and its old parent, and
			// it is scored by how well the feature type's prefix matches its name.
			resolve:
			{
				if (item.featureType.prefix != null) {
					if (item.hasAlias() && (item.flags & 0x4000) != 0) {
						AddressItem ai = item.resolveAlias(queryParams);
						if (ai != item) {
							ai.setParent(item.parent);
							item.setParent(ai);
							ai.score = RankCalculator.similarity(item.featureType.prefix, ai.name, queryParams);
						}
                        break resolve;
					}
					if (!item.hasAlias() && (item.flags & 0x2000) != 0) {
						final AddressItem ai = item.findCandidate((short) 8192, (short) 0, queryParams);
						if (ai != item) {
							ai.setParent(item.parent);
							item.setParent(ai);
							ai.score = RankCalculator.similarity(item.featureType.prefix, ai.name, queryParams);
						}
					}
				}
			}
			// Example: feature type "ST" scores 0.6 against the name, so best is 0.6; if the
			// threshold, the name length and a parent allow, the parent name is appended and mode
			// is 1. A next score of 0.5 is lower, so mode drops back to 0 and best stays 0.6. mode
			// counts appended names that did not lower the score.
			if (queryParams.wordBased) {
				float best = 0f;
				int mode = 0;
				final String device = item.name;
				String name = normalize(item.featureType.name);

				NameNode ft = item.featureType;

				// Append parent feature type names while the similarity keeps improving
				while (true) {
					final float s = RankCalculator.similarity(name, device, queryParams);
					if (s >= best) {
						best = s;
					}else {
						--mode;
						break;
					}
					if (s < queryParams.getThreshold()) break;
					if (device.length() <= name.length() + 1) break;
					if (ft.parent == null) break;
					ft = ft.parent;
					// Only the first name goes through normalize; parent names are appended as
					// stored.
					name += ' ' + ft.name;
					++mode;
				}
				item.score = best;
				item.mode = (byte)mode;
			}else {
				item.scoreNames(normalize(item.featureType.name), item.name, queryParams);
			}
		}
	}

	/**
	 * Returns the item with the given element id from the first partition up the parent chain
	 * whose minimum level covers it, using the partition's findById lookup.
	 * @param id the elementID of the object
	 * @return the object found
	 * @throws RaveException Database errors.
	 */
	@NonNull
	public final AddressItem resolveObjectDirect(final int id, final SearchSettings queryParams) throws RaveException {
        GeocodePartition part = this;
        while (true) {
            if (part.coversLevel(id)) {
                final AddressItem item = part.mainIndex.findById(id, queryParams);
                item.partition = part;
                return item;
            }
            part = part.parent;
        }
    }

	/**
	 * True when other is this partition or any ancestor, so a partition counts as its own
	 * descendant.
	 */
	public final boolean isDescendantOf(final GeocodePartition other) {
		GeocodePartition node = this;

		if (node == other) return true;
		if (node.parent != null) {
			return node.parent.isDescendantOf(other);
		}
		return false;
	}
}
