package prirotor.server.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Writes geocoding results as a structured reply through a ResponseWriter, one "location" object
 * per result.
 */
public final class ResultSetFormatter {
    private static final Logger log = Logger.getLogger("prirotor.server.geocodemodule.ReplyFormatter");

    /**
     * Wraps the results in a "resultset" array and returns how many locations were written, which
     * can be fewer than the input after the maxAnswers limit and duplicate removal.
     */
    public static int writeResultSet(@NonNull List<AddressItem> sortedItems,
                                             @NonNull SearchSettings settings,
                                             @NonNull ResponseWriter output) {
        output.beginArray("resultset");
        int result = writeResults(sortedItems, settings, output, false);
        output.endArray();
        return result;
    }

    /**
     * Items must already be sorted, because duplicate removal only compares each formatted address
     * with the one written just before it.
     */
    public static int writeResults(List<AddressItem> sortedItems,
                                       SearchSettings req,
                                       ResponseWriter output,
                                       boolean putAddressAttribute) {
        AddressItem current;
        int res = 0;
        String lastPrinted = "";
        // Extended replies keep every item, since their item chains and attributes can differ even
        // when the address text is the same.
        boolean removeDuplicates = !req.replyExtent.isExtended();

        ReplyExtent extent = req.replyExtent;

        if(req.metaQuery != null) { // Print the meta information
            output.beginObject("meta");
            output.addString("query", req.metaQuery);
            output.addString("crs", req.parent.crs);
            output.addString("charset", req.parent.charset);
            output.endObject();
        }


        for (AddressItem addressItem : sortedItems) {
            // The limit counts written locations, not input items, so skipped duplicates do not
            // use up maxAnswers.
            if (res >= req.maxAnswers)
                break;
            current = addressItem;

            // current is moved along the parent chain in the extended block, so the item being
            // written is kept here for the attribute block.
            final AddressItem processedAddress = current;

            // Flag 1: formatted address
            if ((extent.flags & 1) != 0) {

                // Retrieve a formatter according to the address partition
                AddressStringFormatter formatter = req.getFormatter(current.partition);

                // Generate the formatted result
                ArrayList<AddressStringFormatter.FormatPart> formattedResult = new ArrayList<>();
                for (AddressStringFormatter.Element element : formatter.elements) {
                    element.match(processedAddress, formattedResult);
                }

                // Clean up the result, remove the end separator if there are no following elements
                if (formattedResult.size() > 0 && formattedResult.get(formattedResult.size() - 1).element instanceof AddressStringFormatter.SeparatorElement) {
                    formattedResult.remove(formattedResult.size() - 1);
                }

                // Add all parts together to form a string
                StringBuilder result = new StringBuilder();
                for (AddressStringFormatter.FormatPart element : formattedResult) {
                    result.append(element.text);
                }

                // Remove duplicate address
                String temp = result.toString();
                // Skipped before any location object is opened, so no half-written object is left
                // in the output.
                if (removeDuplicates && lastPrinted.equals(temp)) {
                    log.trace("Removing duplicate");
                    continue;
                }
                lastPrinted = temp;

                log.trace("    ->" + result.toString());

                output.beginObject("location");
                output.addString("address", result.toString());
            } else {
                output.beginObject("location");
            }
            // Counted here so that a location written without flag 1 still counts toward
            // maxAnswers.
            res++;

            // Flag 2: basic fields
            if ((extent.flags & 2) != 0) {

                output.addNumber("x", formatCoordinate(current.longitude));
                output.addNumber("y", formatCoordinate(current.latitude));
                output.addNumber("rank", Float.toString(current.getMatchScore()));
                output.addString("type", Short.toString(current.typeId));
                output.addString("subtype", current.getKind());
                if (req.hasCriteria()) {
                    output.addString("mismatch", Integer.toString(RankCalculator.countMatches(current, req)));
                    // The match score is capped at 1 for the reported similarity.
                    output.addString("similarity", Float.toString(Math.min(current.matchScore, 1)));
                }
                if (putAddressAttribute)
                    output.addString("originalAddress", req.address);

                if (req.locationId != null)
                    output.addString("locationId", req.locationId);
            }

            if (extent.isExtended()) {
                output.beginArray("items");
                // Writes the item and then each parent in turn until the chain ends, so the
                // innermost item comes first.
                while (current != null) {
                    output.beginObject("item");
                    output.addString("name", current.name);
                    output.addString("type", Short.toString(current.typeId));
                    output.addString("subtype", current.getKind());
                    if (req.hasCriteria()) {
                        output.addString("similarity", Float.toString(current.score));
                    }
                    output.endObject(); //item

                    current = current.parent;
                }
                output.endArray();
            }

            if (extent.isExtended() && processedAddress.matcher != null) {
                output.beginObject("attributes");

                String[] keys = processedAddress.matcher.tokens;
                String[] values = processedAddress.matcher.otherTokens;

                // keys and values are read as parallel arrays, and values must be at least as long
                // as keys.
                for (int cntr = 0; cntr < keys.length; cntr++) {
                    output.addString(keys[cntr], values[cntr]);
                }

                output.endObject(); //attributes
            }

            output.endObject(); //location
        }
        return res;
    }

    // Output coordinate in a less verbose form, cutting trailing digits more than 8 characters after the first non-zero digit.
    @NonNull
    private static String formatCoordinate(double value) {
        // Example: 59.123456789 has its first significant digit at index 0, so the cutoff is index
        // 8 and the string is cut to "59.12345678"; for -0.000123456789 the leading "-0.000" is
        // skipped first.
        String s = Double.toString(value);
        int length = s.length();
        // Short values and E-notation are returned as they are
        if (length <= 8 || s.indexOf('E') >= 0)
            return s;

        int start, stop;
        char ch;
        // If the number start with a sign, zero or dot, figure out how many characters we need to skip before we hit 1-9 digit.
        for (start = 0; start < length && ((ch = s.charAt(start)) < '1' || ch > '9'); start++) {}

        // figure out how many characters we can cut from the end
        final int sigDigits = 8;
        int cutoff = start + sigDigits;
        // Only trailing digits are cut, never characters at or before the cutoff, so the decimal
        // point and any sign are always kept.
        for (stop = 0; length - 1 - stop > cutoff && ((ch = s.charAt(length - 1 - stop)) >= '0' && ch <= '9'); stop++) {}

        // There is no point to shorten the string if we cant cut any characters, so don't.
        return stop > 0 ? s.substring(0, length - stop) : s;
    }
}
