package prirotor.server.impl;

import java.util.HashMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;

/**
 * One element of an address found for a query: an object of the geocoding database (a street, a
 * town, a house number...) under one of its names, with the chain of its parents, its match scores
 * and its position. Items sort best first.
 * <p>
 * An element id carries the address level of its object in its top byte (see partitionOf). The
 * flags are the database's code column: the language id in the low nine bits, 0x200 for a name
 * from the alias table, and the alias kinds 0x800 (alternative), 0x2000 (code) and 0x4000
 * (codename).
 */
public class AddressItem implements Comparable<AddressItem> {
	int id;
	/** Id of the parent object in the database, 0 for a top-level object. */
	int parentId;
	int aliasId;
	/** Id of the name row: the element id for a main name, the alias id for an alias. */
	int nameId;
	short typeId;
	short flags;
	short certainty;
	/** Similarity of the name to the query field. */
	float score;
	/** Score of the whole chain, see RankCalculator.scoreItem. */
	float matchScore;
	/** Number of further query fields the name covers (word based search). */
	byte mode;
	byte aliasLevel;
	@Nullable AddressItem parent;
	@Nullable GeocodePartition partition;
	/** The query field the name matched, or null for an item that no field matched. */
	@Nullable NameNode featureType;
	String name;
	double longitude, latitude;
	/** Custom attributes of a point address, names and values. */
	@Nullable TokenPair matcher;
	/** Bonus for nearness to the query location, set by setCoordinates. */
	private float proximity;

	public AddressItem(int id, String name, @Nullable NameNode node, int parentId, float score, short certainty) {
		this.id = id;
		this.nameId = id;
		this.name = name;
		this.featureType = node;
		this.parentId = parentId;
		this.score = score;
		this.certainty = certainty;
	}

	/** The address level of the object with this id: the top byte of the id. */
	static int partitionOf(int id) {
		// The unsigned shift keeps the level within 0..255 even when the top bit is set. For
		// example, 0x03000010 gives 3.
		return id >>> 24;
	}

	final int level() {
		return partitionOf(id);
	}

	public final float getScore() {
		return score;
	}

	/** The match score with the bonus for nearness to the query location. */
	public final float getMatchScore() {
		return matchScore + proximity;
	}

	public final void setMatchScore(float matchScore) {
		this.matchScore = matchScore;
	}

	public final float getRank() {
		return getMatchScore();
	}

	public final boolean hasAlias() {
		return (flags & 0x200) != 0;
	}

	public final boolean hasTypeId() {
		return typeId != 0;
	}

	public final boolean hasFeatureType() {
		return featureType != null;
	}

	public final void setParent(@Nullable AddressItem parent) {
		this.parent = parent;
	}

	/** The language id of the name. */
	public final short getCode() {
		// Nine bits, so language ids range from 0 to 511.
		return (short) (flags & 0x1ff);
	}

	/** The alias kind of the name: "code", "codename", "alternative", or "" for a plain name. */
	public final @NonNull String getKind() {
		if (!hasAlias())
			return "";
		// When several kind bits are set, code wins over codename, and codename over alternative.
		if ((flags & 0x2000) != 0)
			return "code";
		if ((flags & 0x4000) != 0)
			return "codename";
		if ((flags & 0x800) != 0)
			return "alternative";
		return "";
	}

	/**
	 * Sets the position. With a query location, an item within the query radius gets a bonus of up
	 * to 0.02 on its match score, the more the nearer it is.
	 */
	public final void setCoordinates(double x, double y, @Nullable SearchSettings query) {
		longitude = x;
		latitude = y;
		// Without a query location, proximity keeps its previous value. selectAlias relies on this
		// and copies it afterwards.
		if (query != null && query.parent != null && query.hasLocation()) {
			final DistanceUnit units = query.parent.units;
			final double dx = units.toMeters(x - query.x) * units.cosLat(query.y);
			final double dy = units.toMeters(y - query.y);
			final double dist = Math.sqrt(dx * dx + dy * dy);
			// For example, with radius 1000 and dist 250 the bonus is 0.02 * 0.75 = 0.015. A dist
			// at or beyond the radius gives 0.
			proximity = dist < query.radius ? 0.02f * (float) (1.0 - dist / query.radius) : 0f;
		}
	}

	/** Whether the item is this one or one of its ancestors. */
	public final boolean hasAncestor(@NonNull AddressItem item) {
		// The item itself counts as its own ancestor.
		for (AddressItem a = this; a != null; a = a.parent)
			if (a == item)
				return true;
		return false;
	}

	/** The same object under its main name, in the same place in the chain; this if it is not an alias. */
	public final @NonNull AddressItem resolveAlias(@NonNull SearchSettings query) throws RaveException {
		if (!hasAlias() || partition == null)
			return this;
		final AddressItem main = partition.mainIndex.findById(id, query);
		main.partition = partition;
		main.parent = parent;
		return main;
	}

	/**
	 * The alias of this object whose flags hold every bit of mask, preferring the language, in the
	 * same place in the chain; this if there is none.
	 */
	public final @NonNull AddressItem findCandidate(short mask, short language, @NonNull SearchSettings query) throws RaveException {
		// Id 0 is never looked up for aliases.
		if (partition == null || id == 0)
			return this;
		final AddressItem alias = partition.aliasIndex.findAliasById(id, mask, language, query);
		if (alias == null)
			return this;
		alias.partition = partition;
		alias.parent = parent;
		return alias;
	}

	/** The name of this object in the language, taking this item's place and position; this if there is none. */
	public final @NonNull AddressItem selectAlias(short language, @NonNull SearchSettings query) throws RaveException {
		// Language 0 means no preference, so the item is kept as it is.
		if (language == 0 || getCode() == language)
			return this;
		final AddressItem alias = findCandidate((short) 0, language, query);
		// findCandidate only prefers the language, so an alias in another language is rejected
		// here.
		if (alias == this || alias.getCode() != language)
			return this;
		// The alias takes over the match state, so its ranking equals this item's.
		alias.featureType = featureType;
		alias.setCoordinates(longitude, latitude, null);
		alias.score = score;
		alias.matchScore = matchScore;
		alias.proximity = proximity;
		alias.mode = mode;
		return alias;
	}

	/** An alias of the first of the kinds in mask (alternative, code, codename) that exists, or null. */
	public final @Nullable AddressItem selectAliasMatching(short mask, short language, @NonNull SearchSettings query) throws RaveException {
		// Kinds are tried in this fixed order, and the first one found is returned.
		for (short kind : new short[] { 0x800, 0x2000, 0x4000 }) {
			if ((mask & kind) == 0)
				continue;
			final AddressItem alias = findCandidate(kind, language, query);
			if (alias != this)
				return alias;
		}
		return null;
	}

	/**
	 * Completes the parent chain up to the top-level object: a missing parent is taken from the
	 * items by id (so chains share their parents) or loaded from the partitions, and recorded.
	 */
	public final void resolveParents(@NonNull HashMap<Integer, AddressItem> items, @NonNull SearchSettings query) throws RaveException {
		// The loop ends at a parentId of 0. Each pass sets parent before stepping to it, so item
		// never becomes null.
		for (AddressItem item = this; item.parentId != 0; item = item.parent) {
			if (item.parent == null) {
				AddressItem p = items.get(item.parentId);
				// Reusing a shared item that already has this item as an ancestor would close a
				// cycle, so a fresh copy is loaded instead.
				if (p == null || p.hasAncestor(item)) {
					p = item.partition.resolveObject(item.parentId, query);
					// The loaded parent replaces any shared item with the same id.
					items.put(p.id, p);
				}
				item.parent = p;
			}
		}
	}

	/** Loads the details (name, type, position) of every item in the chain, and scores the matched names. */
	public final void applyToChain(@NonNull SearchSettings query) throws RaveException {
		for (AddressItem item = this; item != null; item = item.parent)
			if (item.partition != null)
				item.partition.resolveTokens(item, query);
	}

	/** Loads the details of the items in the chain that a query field matched, and scores their names. */
	public final void applyToTypedChain(@NonNull SearchSettings query) throws RaveException {
		for (AddressItem item = this; item != null; item = item.parent)
			if (item.hasFeatureType() && item.partition != null)
				item.partition.resolveTokens(item, query);
	}

	/** Scores the name against the (normalized) text of the query field. */
	public final void scoreNames(@NonNull String queryName, @NonNull String itemName, @NonNull SearchSettings query) {
		score = RankCalculator.similarity(queryName, itemName, query);
		mode = 0;
	}

	/**
	 * Turns names stored in normalized form, "PAIX|RUE DE LA" (see GeocodePartition.normalize),
	 * back into "RUE DE LA PAIX", along the chain.
	 */
	public final void normalizeName() {
		for (AddressItem item = this; item != null; item = item.parent) {
			// Only the first bar is used, and null names are skipped. A name without a bar is left
			// alone.
			final int bar = item.name == null ? -1 : item.name.indexOf('|');
			if (bar >= 0)
				item.name = item.name.substring(bar + 1) + ' ' + item.name.substring(0, bar);
		}
	}

	/** Best first: by match score, then score, then certainty. */
	@Override
	public final int compareTo(@NonNull AddressItem o) {
		// The arguments are reversed so that higher scores sort first. The certainty difference of
		// two shorts cannot overflow an int.
		int c = Float.compare(o.getMatchScore(), getMatchScore());
		if (c == 0)
			c = Float.compare(o.score, score);
		if (c == 0)
			c = o.certainty - certainty;
		return c;
	}
}
