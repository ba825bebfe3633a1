/*
 * Builds a ranked list of address items for one query. When the query has name criteria, geocode
 * walks the partition tree collecting prefix matches per query field, cuts each field's list,
 * links matches into parent chains, scores and trims them, attaches house numbers, places them on
 * roads, separates aliases and adds parents. Without criteria, reverseGeocode gathers items near
 * the query point from the road network and the point addresses. Both paths rebuild chainIndex
 * before initItems reads it, end with alias resolution and name normalization, and geocode then
 * converts coordinates when a transformer is configured.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.crs.CrsTransformer;

/**
 * Matches the name fields of a query against the geocoding partitions, or finds
 * addresses near a point when the query has no name criteria.
 */
public class ReverseGeocodeEngine {
	private final SearchSettings query;
	private static final Logger LOG = Logger.getLogger("prirotor.server." + "geocodemodule.GCEngine");
	
	// best item for each id, used to share parents between chains
	private HashMap<Integer, AddressItem> chainIndex;
	
	/**
	 * The engine works on the query's NameNode entries lists and count cursors: collectMatches
	 * fills them, makeChains advances the cursors and collectChains clears the lists.
	 */
	public ReverseGeocodeEngine(@NonNull SearchSettings query) {
		this.query = query;
	}

	@SuppressWarnings("null")
	public @NonNull ArrayList<AddressItem> geocode() throws Exception {
		ArrayList<AddressItem> items;
		if (query.hasCriteria()) {
			long t0 = System.currentTimeMillis();
			// The counter is snapshotted so the trace lines can log database accesses as
			// differences from this value.
			int qCount = ElementTable.queryCount;

			// The search starts at the root with an empty name set; collectMatches adds
			// subpartition names to it while recursing, and they steer which children it descends
			// into.
			collectMatches(query.parent.rootPartition, new HashSet<String>());
			LOG.trace("N db accesses after first match: " + (ElementTable.queryCount - qCount));
			
			// Minimum costs are computed here, on the uncut lists, and makeChains later reads them
			// as its lowest chain level.
			for (NameNode nn: query.items)
				nn.updateMinCost();

			for (NameNode nn: query.items) {
				ArrayList<AddressItem> itemsForName = nn.entries;
				if (itemsForName.size() > 0) {
					// dont include fuzzy matches as answers if we have better than this
					final float LIMIT = 0.79999995f;
					// The first entry is taken as the best. With a top score of 0.95, lowerbound
					// is the cap 0.79999995 and actLimit about 0.64; with a top of 0.6, lowerbound
					// is 0.6 and actLimit 0.48.
					float lowerbound = Math.min(itemsForName.get(0).getScore(), LIMIT);
					// keep items beyond the maximum while they have the lower bound score
					if (itemsForName.size() > 800) {
						// Entries past index 800 survive only while they tie lowerbound, e.g. with
						// 1000 entries and indices 800 to 804 tied, 805 are kept.
						int i = 800;
						while (i < itemsForName.size() && itemsForName.get(i).getScore() == lowerbound)
							i++;
						
						for (int j = itemsForName.size(); j > i; j--)
							itemsForName.remove(j - 1);
					}
					float actLimit = lowerbound * 0.8f;
					// Tail entries below actLimit are dropped; the first entry scores at least
					// lowerbound, so with a positive score it stays and the loop ends before the
					// list is empty.
					while(itemsForName.get(itemsForName.size() - 1).getScore() < actLimit)
						itemsForName.remove(itemsForName.size() - 1);
					
					LOG.trace("Items matching field " + nn.name + " cut off to " + itemsForName.size());
				}
			}
			long t1 = System.currentTimeMillis();
			LOG.trace("Got matching items in " + (t1 - t0));
			// Map from id to best item
			chainIndex = new HashMap<Integer, AddressItem>();
			// Every surviving entry is offered to recordBest so makeChains can reuse the best item
			// per id as a shared parent.
			for (NameNode nn: query.items) {
				for (AddressItem item: nn.entries) {
					recordBest(item);
				}
			}

			makeChains();
			long t2 = System.currentTimeMillis();
			LOG.trace("Connected chains in " + (t2 - t1));
			items = new ArrayList<AddressItem>();
			// collectChains empties each field's entries after copying the accepted chains.
			collectChains(items);
			LOG.trace("N db accesses after making chains chains: " + (ElementTable.queryCount - qCount));

			addHouseNumbers(items);
			// For example maxAnswers 4 gives max(6, 10) = 10 and maxAnswers 20 gives 30.
			int max = Math.max(query.maxAnswers * 3 / 2, 10);
			if (items.size() > max)
				truncate(items, max);
			// Parents are resolved through chainIndex and each item is rescored before the next
			// trim.
			initItems(items, true);
			trimByScore(items);
			t1 = System.currentTimeMillis();
			LOG.trace("Added info in " + (t1 - t2));
			
			placeOnRoads(items);
			
			// Alias separation runs after placeOnRoads and before addParents, which compares
			// the query fields (featureType) of items and their parents by reference.
			resolveChains(items, query.languageId);
			for (AddressItem i : items)
				i.normalizeName();
			addParents(items);

			LOG.trace("Handled query in " + (t1 - t0));
			LOG.trace("N db accesses: " + (ElementTable.queryCount - qCount));
		} else
			items = reverseGeocode();
		
		// Take care of different CRS
		CrsTransformer transformer = query.parent.transformer;
		// Longitude and latitude are converted in place through one two-element array used as both
		// source and target.
		if (transformer != null) {
			double[] xy = new double[2];
			for (AddressItem i: items) {
				xy[0] = i.longitude;
				xy[1] = i.latitude;
				transformer.forward(xy, xy);
				i.setCoordinates(xy[0], xy[1], null);
			}
		}
		
		return items;
	}
	
	/**
	 * Collects items near the query point: road candidates first, then point addresses per
	 * partition, then language boosts, sorting and alias resolution. At least one of the two
	 * sources must be configured.
	 */
	private @NonNull ArrayList<AddressItem> reverseGeocode() throws Exception {
		int iters = 3;
		int curLimit;
		// The radius is capped at 10000 whatever the query asks for.
		int radius = Math.min(query.radius, 10000);
		int limit = query.maxAnswers;
		HouseNumberMatcher roads = query.parent.roadNetwork;
		PointFinder points = query.parent.pointAddresses;
		if (roads == null && points == null)
			throw new RaveException("Reverse geocoding not configured (missing road network and point addresses)");
		
		ArrayList<AddressItem> items = new ArrayList<AddressItem>();
		if (roads != null) {
			curLimit = limit;
			// Up to three passes with a growing candidate limit; items are cleared each pass, so
			// only the last one counts. For maxAnswers 5 the limits are 5, 14 and 32, and the loop
			// stops once enough items came back and none of the candidates was dropped.
			for (int i = 0; i < iters; i++) {				
				items.clear();
				Collection<DatasetClassIndex.Candidate> coll = roads.config.findNearby(query.x, query.y, 
						radius, curLimit);
				addMatches(coll, items, roads);
				int nVal = items.size();
				curLimit = (curLimit << 1) + 4;
				if (nVal >= limit && nVal >= coll.size())
					break;
			}
		}
		
		if (points != null) {
			ArrayList<GeocodePartition> parts = new ArrayList<GeocodePartition>();
			query.parent.rootPartition.collectPartitions(query, parts);
			for (GeocodePartition p: parts) {
				// Point addresses are appended after the road items, each partition searched with
				// the same radius and limit.
				points.findBySpatialIndex(query.x, query.y, radius, limit, p, query, items);
			}
		}
		// An empty index means initItems resolves parents without shared matches from a name
		// search.
		chainIndex = new HashMap<Integer, AddressItem>();
		initItems(items, false);
		
		// boost extra readable names based on languageId
		short languageId = query.languageId;
		try {
			for (AddressItem i: items) {
				// For items of type 10000, built by addMatches around a house number, the code of
				// the parent is checked. With languageId 3, code 3 adds 2 and code 0 adds 1; with
				// languageId 0, code 0 subtracts 1.
				AddressItem toCheck = i.typeId == 10000 ? i.parent : i;
				short codeId = toCheck.getCode();
				if (languageId != 0) {
					if (codeId == languageId)
						i.certainty += 2;
					if (codeId == 0)
						i.certainty++; // Common language
				} else if (codeId == 0)
					i.certainty--;
			}
		} catch (Exception e) {
			// Not critical, so only warn.
			LOG.warn("Boosting reverse priority based on language failed.", e);
		}
		
		// Sorting happens after the certainty changes so the boosts take effect before
		// resolveChains.
		Collections.sort(items);
		resolveChains(items, query.languageId);
		for (AddressItem i: items)
			i.normalizeName();
		
		return items;
	}

	/** Adds the address items of the nearby roads to matches. */
	private void addMatches(@NonNull Collection<DatasetClassIndex.Candidate> coll,
							@NonNull ArrayList<AddressItem> matches,
							@NonNull HouseNumberMatcher candidates) throws RaveException {
		for (DatasetClassIndex.Candidate c: coll) {
			int objId  = c.attributeValue;
			int geolib = c.objectKey;
			double dist = c.distance;
			double x = c.x;
			double y = c.y;
			// The offset arrives scaled by 10000 and is passed on as a fraction.
			double offset = c.offset / 10000.0;
			boolean above = c.above;
			GeocodePartition part = null;
			// The partition is found by a linear search on geolib; candidates from an unknown
			// geolib are skipped.
			for (GeocodePartition gc: query.parent.partitions) {
				if (gc.geolib == geolib) {
					part = gc;
					break;
				}
			}
			if (part == null) {
				LOG.trace("Geolib not found: " + geolib);
				continue;
			}

			ArrayList<HouseNumberMatcher.Candidate> itms = candidates.findCandidates(objId, offset, above, part.name);
			if (itms.size() == 0)
				LOG.trace("Address item not found: " + objId);

			for (HouseNumberMatcher.Candidate c2: itms) {
				AddressItem item = part.resolveObjectDirect(c2.id, query);
				if (c2.text != null) {
					String name = c2.text;
					// Specified address with number 
					AddressItem housenr = new AddressItem(0, name, null, item.id, item.getScore(), (short) 0x3FFF);
					housenr.setParent(item);
					housenr.typeId = 10000;
					housenr.partition = item.partition;
					item = housenr;
				}
				// Nearer roads score higher: distance 0 gives 10, 0.9 gives 1 and 9.9 gives 0.1;
				// the added 0.1 keeps a zero distance finite.
				item.setMatchScore((float) (1.0 / (dist + 0.1)));
				item.setCoordinates(x, y, null);
				matches.add(item);
			}
		}
	}
	
	private void addParents(ArrayList<AddressItem> chains) {
		boolean changed = false;
		for (int i = 0; i < chains.size(); i++) {
			AddressItem item = chains.get(i);
			float previousScore = item.getMatchScore();
			RankCalculator.scoreItem(item, query);
			// changed records whether any rescoring moved a match score, which decides the trim at
			// the end.
			changed |= previousScore != item.getMatchScore();

			boolean recursiv = false;
			// check for recursion
			if (item.featureType != null) {
				// An ancestor carrying the same NameNode, compared by reference, marks the chain
				// as recursive.
				AddressItem a = item.parent;
				while (a != null) {
					if (a.featureType == item.featureType) {
						recursiv = true;
						break;
					}
					a = a.parent;
				}
			}
			if (recursiv) {
				// Add first parent with feature type as a separate item
				AddressItem root = item.parent;
				while (root != null && !root.hasFeatureType())
					root = root.parent;
				if (root == null)
					continue;
				
				boolean found = false;
				for (AddressItem existing: chains) {
					if (root == existing) {
						found = true;
						break;
					}
				}
				if (!found) {
					RankCalculator.scoreItem(root, query);
					chains.add(root);
					changed = true;
				}
			}
		}
		if (changed)
			trimByScore(chains);
		// The list is always cut to maxAnswers, even when nothing was rescored.
		truncate(chains, query.maxAnswers);
	}
	
	private void recordBest(AddressItem cand) {
		// The new item is stored first and the old one put back if it scores higher or ties while
		// lacking an alias the new one has. So on a tie the alias-free item wins, and if both
		// match in that respect the newer one stays.
		AddressItem old = chainIndex.put(cand.id, cand);
		if (old == null)
			return;
		if (old.getScore() > cand.getScore() || 
				(old.getScore() == cand.getScore() && 
						(!old.hasAlias() && cand.hasAlias())))
			chainIndex.put(old.id, old);
	}
	
	// match house numbers
	private void addHouseNumbers(@NonNull ArrayList<AddressItem> chains) throws RaveException { 
		// Only chains of type 4110 get a number. The text comes from the feature type's prefix or,
		// in strict mode, from a neighbouring query field; point addresses are tried first and the
		// road network is the fallback.
		HouseNumberMatcher candidates = query.parent.roadNetwork;
		PointFinder points = query.parent.pointAddresses;
		boolean houseNumbersDone = false;
		ArrayList<AddressItem> tmp = new ArrayList<AddressItem>();
		for (int i = 0; i < chains.size(); i++) {
			AddressItem chain = chains.get(i);
			
			// only items of this type take a house number
			if (chain.typeId != 4110)
				continue;
			
			String name = null;
			NameNode node = chain.featureType;
			if (node != null) {
				name = chain.featureType.prefix;
				// if strict search, check the items from the query if we have a house number there
				if (query.strict && name == null) {
					// For level 1 and mode 0 field 2 is tried first, then field 0; each must match
					// numberFormat as a regular expression.
					int extraLevel = chain.featureType.level + chain.mode + 1;
					if (query.items.size() > extraLevel && 
							query.items.get(extraLevel).name.matches(query.parent.numberFormat))
						name = query.items.get(extraLevel).name;
					else if (chain.featureType.level - 1 >= 0 &&
							query.items.get(chain.featureType.level - 1).name.matches(query.parent.numberFormat))
						name = query.items.get(chain.featureType.level - 1).name;
				}
			}
			
			if (name == null)
				continue;
			
			houseNumbersDone = true;
			boolean processed = false;
			if (points != null) {
				tmp.clear();
				// The lookup uses the text plus a trailing % wildcard pattern alongside the exact
				// text.
				processed = points.findByItemId(name, name + '%',
						chain.id, chain.partition, query, tmp);
				// if nothing matched, retry with the last character as a single character wildcard
				if (name.length() > 1 && tmp.size() == 0) {
					// For "12b" the retry pattern is "12_%"; processed is reset so the road
					// network is also tried and no point replaces the chain.
					points.findByItemId(name, name.substring(0, name.length() - 1) + "_%",
							chain.id, chain.partition, query, tmp);
					processed = false;
				}
				if (tmp.size() > 0) {
					int start = 0;
					// When processed, the first point takes the chain's place; the other points
					// are appended, all with the chain as parent and rescored.
					if (processed) {
						AddressItem point = tmp.get(0);
						chains.set(i, point); // replace chain by point with number
						point.setParent(chain);
						RankCalculator.scoreItem(point, query);
						start = 1; // dont add first elmnt again
					}
					for (int j = start; j < tmp.size(); j++) {
						AddressItem p = tmp.get(j);
						chains.add(p);
						p.setParent(chain);
						RankCalculator.scoreItem(p, query);
					}
				}
			}
			if (!processed && candidates != null) {
				HouseNumberMatcher.HouseNumberMatch m = candidates.matchHouseNumber(
						chain.id, name, chain.partition.name);
				if (m == null)
					continue;
				
				// The house number item first gets the chain's coordinates; placeOnRoads later
				// moves it along the road.
				AddressItem number = new HouseNumberItem(m, chain, (short) 10000);
				number.setCoordinates(chain.longitude, chain.latitude, query);
				RankCalculator.scoreItem(number, query);
				chains.set(i, number); 
				LOG.trace("Added house number item " + number.name + " for chain " + chain.name + " with " + number.getScore());
			}
		}
		if (houseNumbersDone) {
			trimByScore(chains);
		}
	}

	/**
	 * Each HouseNumberItem is positioned along its road geometry and its match is cleared. A
	 * RuntimeException, including a missing road, leaves the chain's coordinates and only logs a
	 * warning.
	 */
	private void placeOnRoads(@NonNull ArrayList<AddressItem> chains) throws RaveException {
		HouseNumberMatcher candidates = query.parent.roadNetwork;
		if (candidates == null)
			return;
		boolean housesDone = false;
		for (AddressItem chain: chains) {
			if (!(chain instanceof HouseNumberItem))
				continue;
			try {
				HouseNumberItem number = (HouseNumberItem) chain;
				HouseNumberMatcher.HouseNumberMatch m = number.house;
				GeocodePartition part = chain.partition;
				GeoObject road = candidates.config.getObject(m.id, part.geolib);
				if (road == null)
					throw new RuntimeException("Road not found with specified id, geocoding database is probably inconsistent.");
				PointArray points = new PointArray();
				road.lineGeometry(points);
				candidates.positionAlongLine(points, candidates.config.getXFactor(), candidates.config.getYFactor(), m);
				number.setCoordinates(number.house.x, number.house.y, query);
				number.house = null;
			} catch (RuntimeException e) {
				LOG.warn("Returning approximate coordinate. " + e.getMessage());
			}
			housesDone = true;
		}
		// A re-trim happens only when a house was handled and the query has a location.
		if (housesDone && query.hasLocation()) {
			trimByScore(chains);
		}
	}

	/**
	 * For each query field the main and alias indexes are prefix-searched with the name normalized
	 * by this partition. New entries get the partition, plus 0.02 when the query point lies inside
	 * the partition bounds, and the whole field list is then sorted and cut. Children are visited
	 * recursively under the filter, location and matched-name rules.
	 */
	private void collectMatches(@NonNull GeocodePartition part,
								@NonNull HashSet<String> matchedNames) throws RaveException {
		int before;
		float score;
		for (NameNode item: query.items) {
			ArrayList<AddressItem> itemsForName = item.entries;
			String name = part.normalize(item.name);
			before = itemsForName.size();
			part.mainIndex.searchPrefix(name, item, query, itemsForName);
			part.aliasIndex.searchPrefix(name, item, query, itemsForName);
			GeocodePartition.log.trace((itemsForName.size() - before) + " items matched " + item.name + " in " + part.name);
			// check if not matches
			if (itemsForName.size() == before)
				continue;
			score = 0;
			if (query.hasLocation() && DistanceUnit.containsPoint(query.x, query.y, part.bounds[0], part.bounds[1],
					part.bounds[2], part.bounds[3]))
				score = 0.02f;
			for (int i = before; i < itemsForName.size(); i++) {
				AddressItem cand = itemsForName.get(i);
				cand.partition = part;
				cand.score += score;
			}
			Collections.sort(itemsForName);
			// The cut covers the entries of earlier partitions too: with a top score of 0.9 and a
			// weight of 0.85, everything from the first entry under 0.765 is removed.
			float limit = itemsForName.get(0).getScore() * query.getMatchWeight();
			for (int j = 0; j < itemsForName.size(); j++)
				if (itemsForName.get(j).getScore() < limit) {
					while (itemsForName.size() - 1 >= j)
						itemsForName.remove(itemsForName.size() - 1);
					GeocodePartition.log.trace("Elements matching trimmed to " + (itemsForName.size() - before));
					break;
				}
		}
		
		if (part.children.size() == 0)
			return;

		// Subpartition names are gathered only when the query has more than one field.
		if (query.items.size() > 1)
			addMatchedNames(part, matchedNames);
		
		if (query.getPartitionFilter() != null)
			matchedNames.retainAll(query.getPartitionFilter());
		
		for (int i = 0, n = part.children.size(); i < n; i++) {
			GeocodePartition child = part.getChild(i);
			// A child is searched if the filter allows it and either its bounds overlap the search
			// box, it is a leaf under deepSearch, or it has a matched name in its tree. The box
			// half-width in x is divided by cosLat(y): a radius of 0.01 units at cosLat 0.5 gives
			// plus or minus 0.02 in x and 0.01 in y.
			if ((query.getPartitionFilter() == null || query.getPartitionFilter().contains(child.name)) 
					&& (query.hasLocation() &&
							DistanceUnit.boxesOverlap(new double[] { 
							query.x - (query.parent.units.fromMeters(query.radius) / query.parent.units.cosLat(query.y)),
							query.y - query.parent.units.fromMeters(query.radius), 
							query.x + (query.parent.units.fromMeters(query.radius) / query.parent.units.cosLat(query.y)),
							query.y + query.parent.units.fromMeters(query.radius) }, child.bounds)
					   || (query.deepSearch && child.children.size() == 0) 
					   || child.hasNameInTree(matchedNames)))
				collectMatches(child, matchedNames);
		}
	}

	/** add the names of the subpartitions of well matching items to matched names */
	private void addMatchedNames(@NonNull GeocodePartition part, @NonNull HashSet<String> matchedNames) throws RaveException {
		int n;
		for (NameNode nn: query.items) {
			if ((n = nn.entries.size()) == 0)
				continue;
			// The bound is 92% of the top score but never under 0.72: a top of 0.9 gives 0.828 and
			// a top of 0.7 gives 0.72, so nothing passes. Lists are sorted, so the scan breaks at
			// the first entry below it.
			float lowBound = Math.max(nn.entries.get(0).getScore() * 0.92f, 0.72f);
			for (int i = 0; i < n; i++) {
				AddressItem cand = nn.entries.get(i);
				if (cand.getScore() < lowBound)
					break;
				// Only candidates found in this partition are looked up; the index loads on first
				// use and every row whose key equals the candidate id is visited from its lower
				// bound.
				if (cand.partition == part && part.subpartIndex != null) {
					part.subpartIndex.ensureLoaded();
					int pos = part.subpartIndex.index.lowerBound(cand.id);
					while ((pos = part.subpartIndex.index.nextMatch(pos, cand.id, -1)) != -1) {
						int packed = part.subpartIndex.index.value(pos, 1);
						NameDictionary column = part.subpartIndex.index.dictionaries[1];
						// the name is packed as characters in the value
						StringBuilder sb = new StringBuilder(4);
						for (int k = 0; k < column.shifts.length; k++) {
							// Each character is taken from the packed value with the column's
							// shift and mask, and zero characters are skipped.
							int ch = packed >> column.shifts[k] & column.masks[k];
							if (ch != 0)
								sb.append((char) ch);
						}
						matchedNames.add(sb.toString());
					}
				}
			}
		}
	}
	
	/**
	 * A number found on a road, holding its match until placeOnRoads positions it. The score is
	 * number / 100, so 85 gives 0.85.
	 */
	static final class HouseNumberItem extends AddressItem {
		private HouseNumberMatcher.HouseNumberMatch house;

		public HouseNumberItem(@NonNull HouseNumberMatcher.HouseNumberMatch m, @NonNull AddressItem parent, short flags) {
			super(0, m.source, null, parent.id, m.number / 100.0F, (short) 0);
			this.house = m;
			this.typeId = 10000;
			this.flags = 0;
			setParent(parent);
			partition = parent.partition;
		}
	}
	
	private void resolveChains(@NonNull ArrayList<AddressItem> chains, short reverseLang) throws RaveException {
		// The list is walked backwards so a removal doesn't shift entries still to be visited;
		// each chain uses the formatter of its own partition.
		for (int i = chains.size() - 1; i >= 0; i--) {
			AddressItem chosen = chooseChain(chains.get(i), null, query.getFormatter(chains.get(i).partition), reverseLang);
			if (chosen == null)
				chains.remove(i);
			else
				chains.set(i, chosen);
		}
	}
	
	/** Whether the parent of the item or the given alternative is the same object without an alias. */
	private static boolean hasSameKindParent(@NonNull AddressItem cand, @Nullable AddressItem alias) {
		// Same object means the same id.
		if (cand.parent != null && cand.parent.id == cand.id && !cand.parent.hasAlias())
			return true;
		if (alias != null && alias.id == cand.id && !alias.hasAlias())
			return true;
		return false;
	}

	/** Picks the name to show for the item and, where the format of its type asks for it,
	 * splits off a separate alias item; the rest of the chain is handled recursively. */
	private AddressItem chooseChain(@Nullable AddressItem item, @Nullable AddressItem alt, @NonNull AddressStringFormatter itemFmt, short reverseLang) throws RaveException {
		AddressItem tmp, selected;
		while (item != null) {
				item = item.selectAlias(reverseLang, query);
				// A type without alias flags gets 1, which means no separate alias item. For flags
				// 6 (bits 2 and 4): with bits 0x400 and 0x4000 set on a flagged item it becomes 2;
				// with only 0x400 it stays 6; flagged without either it becomes 2; unflagged it
				// stays 6. Flags of 0 or 2 reduce to 1 in those branches.
				Short typeAliases = itemFmt.aliasFlags.get(item.typeId);
				short aliases;
				if (typeAliases == null)
					aliases = 1;
				else {
					aliases = typeAliases;
					short mask = item.flags;
					if (ItemFlags.isFlagged(mask) && (mask & 0x400) != 0 && (mask & 0x4000) != 0) {
						if ((aliases & 2) != 0)
							aliases = 2;
						else if ((aliases & ~2) == 0)
							aliases = 1;
					} else if (ItemFlags.isFlagged(mask) && (mask & 0x400) != 0) {
						if ((aliases & ~2) == 0)
							aliases = 1;
					} else if (ItemFlags.isFlagged(mask)) {
						if ((aliases & 2) != 0)
							aliases = 2;
						else 
							aliases = 1;
					} else if ((aliases & ~2) == 0)
						aliases = 1;
				}

				// An aliased item carrying bit 0x1000 is swapped for its resolved alias at score
				// 1.0, unless its parent or the alternative is already the alias-free form.
				if (item.hasAlias() && (item.flags & 0x1000) != 0
						&& !hasSameKindParent(item, alt)) {
					item = item.resolveAlias(query);
					item.score = 1.0F;
				}
				
				selected = item;
				tmp = item;
				// with flags 1 no separate alias item is made
				if (aliases != 1 && item.aliasLevel == 0) {
					AddressItem alias = null;
					// check if alias exist
					if ((aliases & 2) != 0 && item.hasAlias()
							&& !hasSameKindParent(item, alt))
						alias = item.resolveAlias(query);
					
					if (aliases != 2) {
						// no new alias if the parent or the alternative already shows one
						boolean ok = false;
						// Another alias is not added if the parent or the alternative is the same
						// id, shows an alias sharing flag bits with aliases and, when bit 0x400 is
						// set, has low nine bits equal to reverseLang.
						if (item.parent != null && item.parent.id == item.id && item.parent.hasAlias()
								&& (item.parent.flags & aliases) != 0) {
							if ((aliases & 0x400) == 0 ||
								(item.parent.flags & 0x1ff) == reverseLang) {
									ok = true;
							}
						}
						if (!ok && alt != null && alt.id == item.id && alt.hasAlias()
								&& (alt.flags & aliases) != 0) {
							if ((aliases & 0x400) == 0 ||
								(alt.flags & 0x1ff) == reverseLang) {
									ok = true;
							}
						}			
						if (!ok)
							alias = item.selectAliasMatching((short)(aliases & ~0x1ff), reverseLang, query);
					}
					if (alias != null && alias != item) {
						// copy alias to new item
						tmp = alias.selectAlias(reverseLang, query);
						tmp.aliasLevel = 2;
						item.aliasLevel = 1;
						tmp.setParent(item.parent);
						item.setParent(tmp);
					}
				}
				// Separate duplicate aliases in the rest of the chain
				if (selected != null) {
					// The rest of the chain is processed with tmp as the alternative, so
					// duplicates of the alias further up are separated too.
					tmp.setParent(chooseChain(tmp.parent, tmp, itemFmt, reverseLang));
					return selected;
				}
				item = item.parent;	
		}
		return null;
	}
	
	/**
	 * Links each field's matches into parent chains. Entries are taken field by field through the
	 * count cursor. Each chain climbs while its level is at least the lowest minCost, preferring
	 * an entry from another field for the same object, then a shared parent from chainIndex, then
	 * loading the parent from the partition.
	 */
	private void makeChains() throws RaveException {
		ArrayList<NameNode> items = query.items;
		int n = items.size();
		if (n <= 1)
			return;
		int loops = 0;
		int minLvl = Integer.MAX_VALUE;
		for (NameNode item: items)
			minLvl = Math.min(minLvl, item.minCost);

		int i = 0;
		while (i < n) {
			NameNode node = items.get(i);
			// The cursor advances past each entry taken, so entries are never revisited.
			AddressItem cand = node.count >= node.entries.size() ? null : node.entries.get(node.count++);
			if (cand == null) {
				i++;
				continue;
			}
			// items without parent id or with a parent already start no chain
			if (cand.parentId == 0 || cand.parent != null)
				continue;
			do {
				loops++;
				float bestScore = -1;
				// found best alternative
				AddressItem alt = null;
				for (NameNode at: query.items) {
					if (at == cand.featureType)
						continue;
					AddressItem check = at.findEntry(cand.id, cand.level(), cand.partition);
					if (check == null || check.nameId == cand.nameId)
						continue;
					// The highest scoring entry wins, but a later one also replaces an alt that
					// carries the candidate's feature type.
					if (check.getScore() > bestScore || (alt != null && alt.featureType == cand.featureType)) {
						bestScore = check.getScore();
						alt = check;
					}
				}
				if (alt != null && alt.parent != null) {
					// check for cyclical references
					boolean cyclical = alt.hasAncestor(cand);
					if (cyclical)
						alt = null;
					else {
						cand.setParent(alt);
						break;
					}
				}
				// Below the lowest level the chain ends with alt, possibly null, as parent.
				if (cand.level() < minLvl) {
					cand.setParent(alt);
					break;
				}
				
				// search for possible shared parents
				AddressItem sharedParent = chainIndex.get(cand.parentId);
				// The indexed parent is used directly only if cand's partition descends from its
				// partition; otherwise the fields are searched for the parent id one level up in
				// cand's partition.
				if (sharedParent != null && !cand.partition.isDescendantOf(sharedParent.partition)) {
					float best = -1;
					AddressItem match = null;
					for (NameNode at: query.items) {
						AddressItem check = at.findEntry(cand.parentId, cand.level() - 1, cand.partition);
						if (check == null)
							continue;
						if (check.getScore() > best || (match != null && match.featureType == cand.featureType)) {
							best = check.getScore();
							match = check;
						}
					}
					sharedParent = match;
				}
				
				if (sharedParent != null) {
					cand.setParent(sharedParent);
				} else {
					try {
						cand.parent = cand.partition.resolveObject(cand.parentId, query);
					} catch (Exception e) {
						LOG.error("Error in GC database, scheme " + query.parent.name + ", failed to load parent to " + cand.id + " in " + cand.partition.name, e);
						// A parent that fails to load is logged and ends this chain.
						break;
					}
					recordBest(cand.parent);
				}
				AddressItem next = cand.parent;
				// Separate shared parents.
				if (alt != null) {
					// The alternative is inserted between cand and the parent just found.
					alt.setParent(cand.parent);
					cand.setParent(alt);
				}
				cand = next;
				
				assert cand != null;
			} while (cand.level() >= minLvl);
		}
		
		LOG.trace("Looping " + loops + " times in makeChains");
	}
	
	private void collectChains(@NonNull ArrayList<AddressItem> chains) throws RaveException {
		for (NameNode nn: query.items) {
			ArrayList<AddressItem> itemsForName = nn.entries;
			for (AddressItem cand: itemsForName) {
				float score = RankCalculator.scoreItem(cand, query);
				// Strict queries need more than 0.38, others more than 0.3.
				if (score > (query.strict ? 0.38F : 0.3F)) {
					chains.add(cand);
				}
			}
			itemsForName.clear();
		}
		LOG.trace(chains.size() + " chains found ");
		
		trimByScore(chains);
		
		for (AddressItem a: chains) {
			// Each chain is applied to its typed chain and rescored, so a second trim is needed.
			a.applyToTypedChain(query);
			RankCalculator.scoreItem(a, query);
		}
		trimByScore(chains);
	}
	
	private void trimByScore(@NonNull ArrayList<AddressItem> items) {
		if (items.size() == 0)
			return;
		Collections.sort(items);
		// For example maxAnswers 10 makes n 50; a top of 0.9 and weight 0.8 give maxScore
		// 0.79999995 and limit about 0.64, so for scores 0.9, 0.85, 0.7, 0.6, 0.5 the last above
		// the limit is index 2 and three are kept. A top scoring type item above 0.999 instead
		// sets the limit at 99.9% of its score.
		float maxScore = Math.min(items.get(0).getMatchScore(), 0.79999995f);
		// never cut below 0.1
		if (maxScore < 0.1)
			maxScore = 0.1f;
		float limit;
		if (items.get(0).hasTypeId() && items.get(0).matchScore > 0.999f)
			limit = 0.999f * items.get(0).getMatchScore();
		else
			limit = maxScore * query.getMatchWeight();
		int start = 0;
		int n = Math.max(query.maxAnswers << 2, 50);
		for (int j = Math.min(items.size(), n) - 1; j >= 0; j--)
			if (items.get(j).getMatchScore() > limit) {
				start = j + 1;
				break;
			}
		// Items at or above maxScore right after the cut are kept as well.
		while(start < items.size())
			if (items.get(start).getMatchScore() >= maxScore)
				start++;
			else
				break;
		truncate(items, start);
		LOG.trace("Chains matching trimmed to " + items.size());
	}
	
	private static void truncate(@NonNull ArrayList<?> items, int max) {
		// Items are removed from the end; a max at or above the size changes nothing.
		for (int i = items.size() - 1; i >= max; i--)
			items.remove(i);
	}
	
	private void initItems(@NonNull ArrayList<AddressItem> items, boolean rescore) throws RaveException {
		for (AddressItem cand: items) {
			// chainIndex must be built before this runs, as both paths do.
			cand.resolveParents(chainIndex, query);
			cand.applyToChain(query);
			if (rescore)
				RankCalculator.scoreItem(cand, query);
		}
	}
}
