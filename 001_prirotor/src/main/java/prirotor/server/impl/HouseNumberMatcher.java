/*
 * Matches a house number text against the number ranges and points stored for an aiid, and turns
 * the best match into a coordinate. matchHouseNumber runs prepared statement 11 and splits each
 * row's two number texts into prefix, number and suffix with HouseNumber. It records in a
 * HouseNumberMatch the row id, the side byte, a fraction along the line (in score) and a 0 to 100
 * grade (in number). positionAlongLine then reads that fraction and side to place a point on a
 * line, shifted sideways by a fixed offset. findCandidates runs statement 12 the other way round,
 * rebuilding the house number text for a fraction and a side. Each query method takes its
 * statement from the GeocoderDatabase and releases it in a finally block.
 */
package prirotor.server.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

/**
 * Class performing house number matching, and assigning a position according to that number.
 */
public final class HouseNumberMatcher {
    @NonNull
    private final GeocoderDatabase db;
    @NonNull
    final DatasetClassIndex config;

    /**
     * Sideways shift used by positionAlongLine, set in the constructor to 5 metres converted to
     * projection units with DistanceUnit.metersToUnit.
     */
    private double offset;
    /**
     * Divisor for the x part of the sideways shift. It stays 1.0 unless the projection has zero
     * units per meter; the 0.7 used then widens the x shift by about 1.43.
     */
    private double aspectRatio = 1.0;

    public HouseNumberMatcher(@NonNull ConfigNode node, @NonNull GeocoderDatabase database, @Nullable SharedResources resources) throws Exception {
        this.db = database;
        // config supplies the projection read on the next lines and the coordinateKey that
        // getSource returns, so it must be set first.
        config = DatasetClassIndex.open(node, resources);

        // House number offset
        offset = DistanceUnit.metersToUnit(5.0, config.projection.unitsPerMeter);

        // Hardcoded aspect ratio compensation when the unit value is 0.
        if (config.projection.unitsPerMeter == 0)
            aspectRatio = 0.7;
    }

    @NonNull
    public final String getSource() {
        return config.coordinateKey;
    }

    /**
     * Releases the matcher. It owns nothing to close: the road index is shared by every scheme
     * that names the same dataset (see DatasetClassIndex.open) and is dropped when the module
     * stops, and the database pool is the scheme's, whose close closes its idle connections.
     */
    public final void close() {
    }

    /**
     * Splits a text from its end: trailing non-digits become the suffix, the digit run before them
     * the number, and everything left over the prefix. Example: "B12a" gives prefix "B", number
     * 12, suffix "a"; "1a2b" gives prefix "1a", number 2, suffix "b"; text without digits is kept
     * whole as the suffix, with number 0.
     */
    static final class HouseNumber {
        String prefix = "";
        int number = 0;
        String suffix = "";

        HouseNumber(@NonNull String text) {
            int pos = text.length() - 1;

            // Read the suffix
            while (pos >= 0 && !Character.isDigit(text.charAt(pos)))
                pos--;

            int mainPart = pos + 1;

            if (mainPart < text.length())
                suffix = text.substring(mainPart);


            // Read the main part which has to be a number
            while (pos >= 0 && Character.isDigit(text.charAt(pos)))
                pos--;

            int prefixPart = pos + 1;

            int mainLength = mainPart - prefixPart;
            // An empty digit run leaves number at 0. A digit run too long for an int makes
            // parseInt throw NumberFormatException, which matchHouseNumber turns into a null
            // result for its query text.
            if (mainLength > 0) {
                // Consume the number part
                number = Integer.parseInt(text.substring(prefixPart, mainPart));
            }

            // Consume the prefix
            if (prefixPart > 0) {
                prefix = text.substring(0, prefixPart);
            }
        }

        @Override
        @NonNull
        public final String toString() {
            // Number 0 is always printed, so a text without digits such as "abc" comes back as
            // "0abc".
            return prefix + number + suffix;
        }

        public final boolean isBlank() {
            // True for empty text and for a digit-only text whose value is 0, such as "00".
            return number == 0 && prefix.isEmpty() && suffix.isEmpty();
        }

        /**
         * Grades agreement: 0 when the numbers differ, or when both are 0 and the suffixes differ;
         * otherwise 90 when the prefix differs, 95 when only the suffix differs and 100 for full
         * agreement. Example: B12 against 12 gives 90, and 12a against 12 gives 95.
         */
        public final int matchScore(@NonNull HouseNumber o) {
            if (number != o.number)
                return 0;
            if (number == 0 && !suffix.equals(o.suffix))
                return 0;
            if (!prefix.equals(o.prefix))
                return 90;
            if (!suffix.equals(o.suffix))
                return 95;
            return 100;
        }

        static boolean isEven(int number) {
            return (number / 2) << 1 != number;
        }
    }

    /**
     * Result of matchHouseNumber and input of positionAlongLine. type carries the row's side byte,
     * score the fraction along the line (0.05 or 0.95 for range ends, code/10000 for points,
     * interpolated otherwise), number the 0 to 100 grade, and x and y the position that
     * positionAlongLine writes.
     */
    static final class HouseNumberMatch {
        int id;
        byte type; 
        double score;
        public double x;
        public double y;
        public String source;
        public int number;

        private HouseNumberMatch() {

        }
    }

    @Nullable
    public final HouseNumberMatch matchHouseNumber(int aiid, @NonNull String text, @NonNull String partition) throws RaveException {
        // A grade replaces the result only if it is above bestScore. The first row to reach a
        // grade wins ties, and grade 0 is never recorded.
        HouseNumberMatch bestResult = null;
        int bestScore = 0;
        HouseNumber number;

        // Statement 11: HOUSE_NUMBER_AIID_QUERY
        PreparedStatement stmt = db.prepareStatement(11, "links", partition, null);
        try {
            try {
                number = new HouseNumber(text);
            } catch (NumberFormatException e) {
                return null;
            }

            stmt.setInt(1, aiid);

            try (ResultSet result = stmt.executeQuery()) {
                ElementTable.queryCount++;
                // Row columns: 1 and 2 are the two number texts, 3 the side, 4 a code whose sign
                // picks how the row is used, and 5 the id.
                while (result.next()) {
                    // Retrieve information
                    short distance = result.getShort(4);

                    double score;
                    byte side;

                    HouseNumber hn1 = new HouseNumber(result.getString(1));
                    HouseNumber hn2 = new HouseNumber(result.getString(2));
                    side = result.getByte(3);
                    int id = result.getInt(5);

                    // A negative code means the row holds numbers at both ends of the line: hn1 is
                    // placed near the start and hn2 near the end.
                    if (distance < 0) {
                        // Compare on left side
                        int match = hn1.matchScore(number);
                        if (match > bestScore) {
                            if (bestResult == null)
                                bestResult = new HouseNumberMatch();

                            bestResult.id = id;
                            bestResult.type = side;
                            bestResult.score = 0.05; // simulate the fromheading
                            bestResult.number = match;
                            bestResult.source = hn1.toString();
                            bestScore = bestResult.number;
                        }

                        // Compare on right side
                        match = hn2.matchScore(number);
                        // This compares against the grade just stored, so hn2 replaces hn1 of the
                        // same row only with a strictly better grade.
                        if (match > bestScore) {
                            if (bestResult == null)
                                bestResult = new HouseNumberMatch();

                            bestResult.id = id;
                            bestResult.type = side;
                            bestResult.score = 0.95; // simulate the toheading
                            bestResult.number = match;
                            bestResult.source = hn2.toString();
                            bestScore = bestResult.number;
                        }

                    } else if (distance > 0) {
                        // Position on a point
                        int match = hn1.matchScore(number);
                        if (match > bestScore) {
                            if (bestResult == null)
                                bestResult = new HouseNumberMatch();

                            bestResult.id = id;
                            bestResult.type = side;
                            // A positive code is the point's fraction scaled by 10000; for example
                            // 2500 gives 0.25.
                            bestResult.score = distance / 10000f;
                            bestResult.number = match;
                            bestResult.source = hn1.toString();
                            bestScore = bestResult.number;
                        }
                    } else {
                        // Interpolate number
                        if (hn1.prefix.equals(number.prefix) && hn2.prefix.equals(number.prefix)) {
                            // Number is inside the range
                            if ((number.number >= hn1.number && number.number <= hn2.number) ||
                                    (number.number >= hn2.number && number.number <= hn1.number)) {
                                // lowerEven is set when isEven is true for both ends and lowerOdd
                                // when it is false for both. Ends that differ set neither flag, so
                                // no parity check applies to them.
                                boolean lowerEven = HouseNumber.isEven(hn1.number) && HouseNumber.isEven(hn2.number);
                                boolean lowerOdd = !HouseNumber.isEven(hn1.number) && !HouseNumber.isEven(hn2.number);
                                // not matching even and odd
                                if (HouseNumber.isEven(number.number) && lowerOdd || !HouseNumber.isEven(number.number) && lowerEven) {
                                    score = -1;
                                } else {
                                    // guessing the position of the middle point.
                                    if (hn2.number == hn1.number)
                                        score = 0.5;
                                    else if (hn2.number > hn1.number)
                                        score = (0.5 + number.number - hn1.number) / (hn2.number - hn1.number + 1);
                                    else
                                        score = (-0.5 + number.number - hn1.number) / (hn2.number - hn1.number - 1);
                                }
                            } else {
                                score = -1;
                            }
                        } else if (number.number == hn1.number && number.prefix.equals(hn1.prefix)) {
                            // Reached when the prefixes do not all agree. An exact number and
                            // prefix match with one end still places the point near that end.
                            // Suffixes are not compared anywhere in this interpolation branch.
                            score = 0.05;
                        } else if (number.number == hn2.number && number.prefix.equals(hn2.prefix)) {
                            score = 0.95;
                        } else
                            score = -1;

                        // Any positive score ends the search at once with grade 100, even after
                        // earlier partial grades. The formulas centre each number in its slot,
                        // measured from hn1's end: for 2 to 10, number 6 gives 4.5/9 = 0.5 and
                        // number 2 gives 0.5/9 ≈ 0.056; for 10 to 2, number 10 gives -0.5/-9 ≈
                        // 0.056.
                        if (score > 0.0) {
                            // Full match inside the range, stop searching
                            if (bestResult == null)
                                bestResult = new HouseNumberMatch();
                            bestResult.id = id;
                            bestResult.type = side;
                            bestResult.score = score;
                            bestResult.number = 100;
                            // The query text is reported because the interpolated number is not
                            // one of the stored ends.
                            bestResult.source = text;
                            return bestResult;
                        }
                    }

                }
            }
        } catch (SQLException e) {
            throw new RaveException("Failed to execute query: HOUSE_NUMBER_AIID_QUERY (" + e.getMessage() + ")");
        } finally {
            db.releaseStatement(stmt);
        }

        // Null when the text did not parse, or when no row gave a grade above 0 or a positive
        // interpolation.
        return bestResult;
    }

    /**
     * Position a point along a line in order to match a house number.
     *
     * @param line   the line to place the point on
     * @param x      the x scale of the point geometry
     * @param y      the y scale of the point geometry
     * @param result the housenumber match information
     */
    void positionAlongLine(@NonNull PointArray line, double x, double y, @NonNull HouseNumberMatch result) {
        // previous holds the placed point and offset the line's direction there; both are already
        // scaled by x and y.
        double previousX = 0.0, previousY = 0.0;
        double offsetX = 0.0, offsetY = 0.0;

        double fraction = result.score;
        int side = result.type;

        // Fractions at or below 0 snap to the first vertex and fractions at or above 1 to the
        // last. The direction comes from the adjacent segment, so a one-vertex line gets no
        // direction and no sideways shift.
        if (fraction <= 0) {
            previousX = x * line.getX(0);
            previousY = y * line.getY(0);

            if (line.size() > 1) {
                offsetX = x * line.getX(1) - previousX;
                offsetY = y * line.getY(1) - previousY;
            }
        } else if (fraction >= 1) {
            previousX = x * line.getX(line.size() - 1);
            previousY = y * line.getY(line.size() - 1);

            if (line.size() > 1) {
                offsetX = previousX - x * line.getX(line.size() - 2);
                offsetY = previousY - y * line.getY(line.size() - 2);
            }
        } else {
            // The length is measured on unscaled coordinates, so the fraction divides the raw
            // geometry before x and y scale the result. Example: segments of 3 and 1 with fraction
            // 0.5 give pointer 2, which lands two thirds along the first segment.
            double totalLength = 0.0;

            for (int cntr = 1; cntr < line.size(); cntr++) {
                totalLength += segmentLength(line, cntr - 1, cntr);
            }

            double currentPointer = fraction * totalLength;
            int partFor = 1;

            while (partFor < line.size()) {
                double partLength = segmentLength(line, partFor - 1, partFor);

                if (currentPointer <= partLength) {
                    // A zero-length segment puts the point on its start vertex instead of dividing
                    // by zero.
                    double remaining = partLength == 0.0 ? 0.0 : currentPointer / partLength;
                    previousX = x * (line.getX(partFor - 1) + remaining * (line.getX(partFor) - line.getX(partFor - 1)));
                    previousY = y * (line.getY(partFor - 1) + remaining * (line.getY(partFor) - line.getY(partFor - 1)));

                    // The direction runs from the placed point to the segment's end vertex. A
                    // point that lands exactly on that vertex has no direction and stays
                    // unshifted.
                    offsetX = x * line.getX(partFor) - previousX;
                    offsetY = y * line.getY(partFor) - previousY;

                    break;
                } else
                    currentPointer -= partLength;
                partFor++;
            }
        }

        // This check keeps the normalisation below from dividing by zero.
        if (offsetX != 0.0 || offsetY != 0.0) {
            // Side 2 gets no shift. Side 0 moves by offset along the direction turned a quarter
            // turn clockwise (with y up), and any other side moves the opposite way; the x part is
            // divided by aspectRatio.
            if (side != 2) {
                double length = Math.sqrt(offsetX * offsetX + offsetY * offsetY);
                offsetX /= length;
                offsetY /= length;

                if (side == 0) {
                    previousX += offsetY * offset / aspectRatio;
                    previousY -= offsetX * offset;
                } else {
                    previousX -= offsetY * offset / aspectRatio;
                    previousY += offsetX * offset;
                }
            }
        }

        result.x = previousX;
        result.y = previousY;
    }

    private static double segmentLength(@NonNull PointArray line, int v1, int v2) {
        double dx = line.getX(v2) - line.getX(v1);
        double dy = line.getY(v2) - line.getY(v1);
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * One findCandidates entry: the geo id and the rebuilt house number text, or null when the
     * chosen number was blank.
     */
    public static final class Candidate {
        int id;
        String text;

        public Candidate(int id, String text) {
            this.id = id;
            this.text = text;
        }
    }



    /**
     * For a fraction along the line and a side, picks the closest stored number for each geo id.
     * Rows must arrive grouped by geo id, because the best row so far is emitted whenever the id
     * changes; an id whose rows are split up yields several candidates.
     */
    public final ArrayList<Candidate> findCandidates(int aiid, double fraction, boolean leftSide, @NonNull String partition) throws RaveException {
        // 99999 marks that no row has been kept yet for the current geo id.
        double bestDistance = 99999;
        String text = null;
        int bestGeo = 0;
        ArrayList<Candidate> results = new ArrayList<>();

        // Statement 12: HOUSE_NUMBER_GEOID_QUERY
        PreparedStatement stmt = db.prepareStatement(12, "links", partition, null);
        try {
            stmt.setInt(1, aiid);

            try (ResultSet result = stmt.executeQuery()) {
                ElementTable.queryCount++;
                while (result.next()) {
                    // Retrieve information
                    final short code = result.getShort(4);
                    double distance;
                    HouseNumber from = new HouseNumber(result.getString(1));
                    HouseNumber to = new HouseNumber(result.getString(2));
                    byte type = result.getByte(3);
                    int geoId = result.getInt(5);

                    // Process the previous result entry if the geoId is different
                    if (geoId != bestGeo && bestDistance < 99999) {
                        results.add(new Candidate(bestGeo, text));
                        text = null;

                        bestDistance = 99999;
                    }

                    // Build an initial distance offset to simulate the heading check
                    double offset = (type != 2 && !(type == 1 && leftSide) && !(type == 0 && !leftSide)) ? 0.1 : 0;

                    // The local offset hides the field of the same name. It adds 0.1 unless type
                    // is 2, type is 1 with leftSide, or type is 0 with the right side, so a row on
                    // the requested side beats an otherwise equal row. For a negative code the
                    // nearer end wins; for example, fraction 0.8 takes the to number at distance
                    // 0.2.
                    if (code < 0) {
                        // Look for the closest point
                        if (fraction > 0.5) {
                            distance = 1.0 - fraction + offset;
                            if (distance < bestDistance) {
                                text = to.isBlank() ? null : to.toString();
                                bestDistance = distance;
                                bestGeo = geoId;
                            }
                        } else {
                            distance = fraction + offset;
                            if (distance < bestDistance) {
                                text = from.isBlank() ? null : from.toString();
                                bestDistance = distance;
                                bestGeo = geoId;
                            }
                        }
                    } else if (code > 0) {
                        // Search for a specific number
                        distance = Math.abs(fraction - code / 10000.0) + offset;

                        // The distance is how far the requested fraction lies from the point, plus
                        // the side penalty. Example: fraction 0.3 against code 2500 gives 0.05.
                        if (distance < bestDistance) {
                            text = from.isBlank() ? null : from.toString();
                            bestDistance = distance;
                            bestGeo = geoId;
                        }
                    } else {
                        // The distance is only the side penalty, so this range row is taken unless
                        // an earlier row of the same geo id is at least as close.
                        distance = offset; // always match

                        if (distance < bestDistance) {
                            // Try to recreate the last house number in the range
                            if (from.isBlank())
                                text = null;
                            else {
                                // Integer division halves the range before scaling, so the step is
                                // applied in pairs and keeps from's parity. Example: a range of 2
                                // to 10 with fraction 0.5 gives delta 2 and number 6.
                                long delta = Math.round((to.number - from.number) / 2 * fraction);
                                int newNumber = (int) (from.number + (delta << 1)); // preserve the parity

                                text = from.prefix + newNumber + from.suffix;
                            }
                            bestDistance = distance;
                            bestGeo = geoId;
                        }
                    }
                }

                // Process the last result
                if (bestDistance < 99999)
                    results.add(new Candidate(bestGeo, text));
            }
        } catch (SQLException e) {
            throw new RaveException("Failed to execute query: HOUSE_NUMBER_GEOID_QUERY (" + e.getMessage() + ")");
        } finally {
            db.releaseStatement(stmt);
        }

        // Empty when the query returns no rows; otherwise candidates follow the row order of their
        // geo ids.
        return results;
    }
}
