package prirotor.server.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;

/** This is an abstraction for the ALIAS_ELEMENTS and MAIN_ELEMENTS tables. */
public class ElementTable {
    
    /** Number of rows at which a prefix query counts as too broad. */
    private static final int TOO_MANY_PREFIX = 1000;

    final @NonNull GeocoderDatabase db;
    final @NonNull String tableType;
    final String locale;
    protected final boolean alias;
    private final boolean extended;
    
    public static int queryCount = 0;
    
    public ElementTable(final @NonNull GeocoderDatabase db, final boolean isAlias, final String locale, final boolean extended) {
        this.db = db;
        this.alias = isAlias;
        this.tableType = isAlias? "alias" : "main";
        this.locale = locale;
        this.extended = extended;
    }
    
    protected final boolean isAlias() { return alias; }
    
    /** Searches by 'word prefix match' scoring and adds every row scoring above the settings' score
     * threshold as an AddressItem to 'results'. <br>
     * The whole search string is tried first. If that finds nothing, the search restarts with the
     * shortest allowed prefix and lengthens the prefix as long as a query returns too many rows.
     * Too many rows for the whole search string raise a GeocodeException.
    */
    public void searchPrefix(final @NonNull String search, final @NonNull NameNode searchString, final @NonNull SearchSettings params,
                             final @NonNull ArrayList<AddressItem> results) throws RaveException {
        int matchCount = 0;
        boolean firstIteration = true;
        // Statement code 8 serves alias tables and 1 main tables; the statement is always handed
        // back in the finally block.
        final PreparedStatement stat = this.db.prepareStatement(this.alias ? 8 : 1,
                                                                this.tableType, this.locale, null);
        // Starts at the full length so the first round queries the whole search string followed by
        // a wildcard.
        int subLen = search.length();
        try {
            // Optionally also score against the search with the parent's text appended.
            final String prependedSearch
                    = (params.wordBased && searchString.parent != null) 
                      ? (search + ' ' + searchString.parent.name) : null;
            // Runs while nothing has matched and either this is the first round or the prefix is
            // still shorter than the search; once the prefix reaches full length the loop ends
            // even if rows were too many.
            while ((matchCount == 0) && (firstIteration || (subLen < search.length()))) {
                // The prefix gets a trailing '%' so the query matches every element beginning with
                // it.
                stat.setString(1, search.substring(0, subLen) + '%');
                boolean reRun = false;
                try (final ResultSet resultSet = stat.executeQuery()) {
                    queryCount += 1;
                    // Too many rows: give up on the whole search string,
                    // otherwise drop this round's matches and lengthen the prefix.
                    int row = 0;
                    while (resultSet.next()) {
                        // Only rows before the limit are scored; reaching the limit means the
                        // query is too broad.
                        if (++row < TOO_MANY_PREFIX) {
                            final String elementString = resultSet.getString(1);
                            float score = RankCalculator.similarity(search, elementString, params);
                            if (prependedSearch != null) {
                                final float score2 = RankCalculator.similarity(prependedSearch, elementString, params);
                                score = Math.max(score, score2);
                            }
                            if(score > params.getThreshold()) {
                                matchCount++;
                                final int elementId = resultSet.getInt(2);
                                final int typeId = resultSet.getInt(3);
                                final short certainty = 0; // the name queries give no priority; loadDetails reads it
                                final AddressItem current
                                        = new AddressItem(elementId, elementString,
                                         searchString, typeId, score, certainty);
                                if (this.alias) {
                                    current.flags = 512;
                                    current.nameId = current.aliasId = resultSet.getInt(4);
                                }
                                results.add(current);
                            }
                        } else if (firstIteration) {
                            // The whole search string already returns too many rows, and a longer
                            // prefix cannot be tried, so the search fails.
                            throw new GeocodeException(this.tableType);
                        } else {
                            // Removes exactly the matches added in this round from the end of
                            // 'results', leaving entries added by earlier callers untouched.
                            for (int i = matchCount; i > 0; i -= 1) {
                                results.remove(results.size() - 1);
                            }
                            matchCount = 0;
                            reRun = true;
                            // One more character narrows the prefix, e.g. a minimum prefix of 3 on
                            // "oxford" goes "oxf%", then "oxfo%".
                            subLen += 1;
                            break;
                        }
                    } // end cycle through rs
                    // Only the first round falls back to the shortest prefix; later rounds that
                    // found nothing end the search.
                    if (matchCount == 0 && firstIteration) {
                        // Nothing found for the whole string: continue with the shortest allowed prefix.
                        firstIteration = false;
                        // If the minimum prefix length is not below the search length, the loop
                        // condition fails and nothing more is queried.
                        subLen = params.getMaxWords();
                        continue;
                    }
                }
                // Any round that neither restarted nor lengthened the prefix ends the search,
                // keeping whatever it added.
                if (!reRun) {
                    return;
                }
            } // end while
        } catch (final SQLException exception) {
            throw new RaveException("Failed to execute query: MAIN_ELEMENTS_EXACT_QUERY (" + exception.getMessage() + ")");
        } finally {
            this.db.releaseStatement(stat);
        }
    }
    
    /** Fill the given AddressItem structure with details from whatever is found in the DB. */
    public final void loadDetails(final @NonNull AddressItem details, final SearchSettings params)
            throws RaveException {
        // Details are taken as already loaded once a type id is present, so no query is run.
        if (details.hasTypeId()) {
            return;
        }
        // Alias tables use codes 7 or 21, main tables 2 or 20; the extended variants are chosen by
        // 'extended'.
        final int queryCode = this.alias
                ? (this.extended ? 21 : 7)
                : (this.extended ? 20 : 2); 
        final PreparedStatement stat = this.db.prepareStatement(
                queryCode, this.tableType, this.locale, null);
        try {
            // Alias rows are looked up by alias id, main rows by element id.
            final int id = this.alias ? details.aliasId : details.id;
            stat.setInt(1, id);
            try (ResultSet rs = stat.executeQuery()) {
                ++queryCount;
                if (rs.next()) {
                    details.name = rs.getString(1);
                    fillElement(rs, details, params);
                } else {
                    throw new RaveException("Element not found with id " + id);
                }
            }
        } catch (final SQLException exception) {
            throw new RaveException("Failed to execute query: " + (this.alias ? "MAIN_ELEMENTS_ID_QUERY" : "MAIN_ELEMENTS_ID_QUERY") + " (" + exception.getMessage() + ")");
        } finally {
            this.db.releaseStatement(stat);
        }
    }
    
    /** Search the DB for the element with the given @id
     * and return it, filling in all known details. */
    public final @NonNull AddressItem findById(final int elementId,
                                                  final SearchSettings params)
            throws RaveException {
        // Always uses the main-table codes, whichever table type this instance holds.
        final int queryCode = this.extended ? 20 : 2;
        final PreparedStatement stat = this.db.prepareStatement(
                queryCode, this.tableType, this.locale, null);
        try {
            stat.setInt(1, elementId);
            try (ResultSet rs = stat.executeQuery()) {
                ++queryCount;
                if (rs.next()) {
                    final String name = rs.getString(1);
                    final int eid = rs.getInt(2);
                    final int typeId = rs.getInt(3);
                    final short certainty = rs.getShort(6);
                    final AddressItem
                            element = new AddressItem(eid, name, null, typeId, 0.0f, certainty);
                    fillElement(rs, element, params);
                    return element;
                } else {
                    throw new RaveException("Element not found with id " + elementId);
                }
            }
        } catch (final SQLException exception) {
            throw new RaveException("Failed to execute query: MAIN_ELEMENTS_ID_QUERY (" + exception.getMessage() + ")");
        } finally {
            this.db.releaseStatement(stat);
        }
    }

    /**
     * Reads columns 4 to 8, and column 9 on alias tables, so the statement's result must supply
     * them in that order.
     */
    private void fillElement(final ResultSet rs, final @NonNull AddressItem el, final SearchSettings params)
            throws SQLException {
        el.typeId = rs.getShort(4); // type
        // The integer is cut to 16 bits; 0x8000 then becomes the sign bit of the short.
        el.flags = (short)rs.getInt(5); // flags and type
        el.certainty = rs.getShort(6); // certainty
        final double xp = rs.getDouble(7);
        final double yp = rs.getDouble(8);
        el.setCoordinates(xp, yp, params);
        if (this.alias) {
            el.nameId = el.aliasId = rs.getInt(9);
        }
    }

    /** Retrieves the element with the given id from the DB and returns it,
     * throwing a RaveException if it is not found.
     */
    public @NonNull AddressItem getById(final int elementId, final SearchSettings params)
            throws RaveException {
        return findById(elementId, params);
    }

    /** Search the alias DB for the elements with given @id and return the best one, filling all details.</br>
     * Only those elements will match that have <i>all</i> attributes given in @mask.</br>
     * Elements whose type equals @typeGid (or any type if @typeGid is 0) are preferred,
     * then those with flag 0x8000 set; of equally rated elements the first one wins.</br>
     * If no element matches, null is returned.
     */
    public final @Nullable AddressItem findAliasById(final int id, final short mask, final short typeGid, final SearchSettings params)
            throws RaveException {
        // The alias id query and the flag rating below only apply to alias rows.
        if (!this.alias) {
            throw new RaveException("Only allowed on alias tables!");
        }

        final int queryCode = this.extended ? 22 : 13;
        final PreparedStatement stat = this.db.prepareStatement(
                queryCode, this.tableType, this.locale, null);
        try {
            @Nullable AddressItem result = null;
            stat.setInt(1, id);
            try (ResultSet rs = stat.executeQuery()) {
                ++queryCount;
                int goodness = -1;
                while (rs.next()) {
                    final short flags = (short)rs.getInt(5);
                    // A row qualifies only if every bit of 'mask' is set; a mask of 0 lets every
                    // row through.
                    if ((flags & mask) == mask) {
                        // Ratings: 1 for the 0x8000 flag, 2 for a type match, so a type match
                        // outranks the flag, and 3 needs both.
                        int rating = (flags & MAIN_BURSA_ID_MASK) != 0 ? 1 : 0;
                        // the low nine bits hold the type
                        rating += (typeGid == 0 || (flags & 0x1ff) == typeGid) ? 2 : 0;
                        // Strictly greater, so among rows with the same rating the first one read
                        // is kept.
                        if (rating > goodness) {
                            goodness = rating;
                            final String name = rs.getString(1);
                            final int eid = rs.getInt(2);
                            final int typeId = rs.getInt(3);
                            final short certainty = rs.getShort(6);
                            result = new AddressItem(eid, name, null, typeId, 0.0f, certainty);
                            fillElement(rs, result, params);
                            if (goodness == 3) {
                                // best possible rating
                                break;
                            }
                        }
                    }
                }
                return result;
            }
        } catch (final SQLException exception) {
            throw new RaveException("Failed to execute query: ALIAS_ELEMENTS_ID_QUERY (" + exception.getMessage() + ")");
        } finally {
            this.db.releaseStatement(stat);
        }
    }

    private static final int MAIN_BURSA_ID_MASK = 0x8000;

}
