/*
 * Holds one search's parameters read from a configuration node. A missing value is taken from the
 * base scheme's query settings, or from the default constructor when there is no scheme. The
 * constructor also splits the address into NameNode items and links each one to the next as its
 * container. Thresholds and the choice of formatter come from strict and the scheme.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;

public final class SearchSettings
{
    @Nullable GeocodingScheme parent;
    /**
     * Double.MAX_VALUE in x and y means no location; hasLocation tests only x.
     */
    double x = Double.MAX_VALUE;
    double y = Double.MAX_VALUE;
    int radius = 10000;
    short languageId = 0;
    /**
     * Derived settings read this code as the default for their own replyExtent; the field
     * replyExtent holds its parsed form.
     */
    private String replyExtentCode = "M";
    final ReplyExtent replyExtent;
    int maxAnswers = 10;
    boolean deepSearch = false;
    boolean wordBased = false;
    String address;
    String locationId;
    final boolean strict;
    @Nullable private AddressStringFormatter formatter;
    final ArrayList<NameNode> items = new ArrayList<>();
    /**
     * Counts address items, plus one more for each item whose NameNode has a prefix, so it can
     * exceed items.size(). RankCalculator sizes its level arrays from it.
     */
    int itemCount = 0;
    /**
     * Built only when the "meta" flag is set, as key=value pairs joined with "&".
     */
    @Nullable final String metaQuery;    // For meta=1 search; precompute

    public SearchSettings(@NonNull ConfigNode config, @Nullable GeocodingScheme baseScheme,
                          final boolean strict) throws RaveException
    {
        final SearchSettings baseSettings = (baseScheme == null) ? new SearchSettings() : baseScheme.query;
        metaQuery = config.getValue("meta", false) ? buildMetaString(config) : null;
        parent = baseScheme;
        this.strict = strict;
        x = config.getValue("x", baseSettings.x);
        y = config.getValue("y", baseSettings.y);
        // Coordinates are converted back through the scheme's transformer, in place in one array;
        // the "no location" value stays as it is.
        if (baseScheme != null && baseScheme.transformer != null && x != Double.MAX_VALUE && y != Double.MAX_VALUE)
        {
            final double[] pair = { x, y };
            baseScheme.transformer.reverse(pair, pair);
            x = pair[0];
            y = pair[1];
        }
        radius = config.getValue("radius", baseSettings.radius);

        if (baseScheme == null)
            languageId = 0;
        else
        {
            // The "lang" code defaults to the base settings' language code, is upper-cased and
            // then looked up. An unknown code falls back to index 0.
            final Short index = baseScheme.dataStore.codeToIndex.get(
                config.getValue("lang", baseScheme.dataStore.languageCodes[baseSettings.languageId]).toUpperCase());
            languageId = (index == null) ? 0 : index.shortValue();
        }
        // The answer count is capped at 400, even when the configuration asks for more.
        maxAnswers = Math.min(config.getValue("maxAnswers", baseSettings.maxAnswers), 400);
        replyExtentCode = config.getValue("replyExtent", baseSettings.replyExtentCode);
        replyExtent = ReplyExtent.parse(replyExtentCode);
        deepSearch = config.getValue("deepSearch", baseSettings.deepSearch);
        this.wordBased = config.getValue("wordBased", baseSettings.wordBased);
        // A named formatter, if given, overrides the scheme's formatter
        @Nullable String formatterName = config.getValue("formatter", (String)null);
        if (formatterName != null)
        {
            formatter = parent.formatters.get(formatterName);
            if (formatter == null)
                throw new RaveException("No formatter named " + formatterName);
        }
        address = config.getValue("address", (String)null);
        locationId = config.getValue("locationId", (String)null);

        // Add items.
        final String splitRegEx = wordBased ? "[,; ]+" : "[,;]";
        if (address != null)
        {
            for (final String item : address.split(splitRegEx))
            {
                short[] types = null;
                String name = item;
                // Type ids follow the name after '|' characters, so "Main St 5|3|7" gives the name
                // "MAIN ST 5" with types {3, 7}. A non-numeric type throws RaveException.
                if (name.indexOf('|') >= 0)
                {
                    final String[] parts = name.split("[|]");
                    name = parts[0];
                    if (parts.length > 1)
                    {
                        try
                        {
                            types = new short[parts.length - 1];
                            for (int i=0; i<types.length; ++i)
                                types[i] = Short.parseShort(parts[i + 1]);
                        }
                        catch (NumberFormatException e)
                        {
                            throw new RaveException("Invalid type specified to item " + name);
                        }
                    }
                }
                name = name.trim().toUpperCase(Locale.ENGLISH);
                if (!name.isEmpty())
                {
                    // The last argument is the item's position in items. The number pattern comes
                    // from the scheme, or defaults to a run of digits.
                    items.add(new NameNode(name, types, (parent == null) ? "[0-9]+" : parent.numberFormat, items.size()));
                    ++itemCount;
                    if (items.get(items.size() - 1).prefix != null)
                        ++itemCount;
                }
            }
        }
        // Each item's parent is the item after it, so "street, city" makes the city the street's
        // container. The last item has no parent.
        for (int i=0; i<items.size() - 1; ++i)
        {
            final NameNode child = items.get(i);
            final NameNode container = items.get(i + 1);
            child.parent = container;
        }
    }

    /**
     * Joins every config name with its value, in enumeration order. A name whose value cannot be
     * read is skipped.
     */
    private static String buildMetaString(ConfigNode input)
    {
        final Enumeration<String> names = input.getNames();
        final StringBuilder string = new StringBuilder();
        while (names.hasMoreElements())
        {
            String key = names.nextElement();
            try
            {
                String value = input.getValue(key);
                if (string.length() > 0)
                    string.append("&");
                string.append(key).append("=").append(value);
            }
            catch (ConfigException e)
            {
                continue;
            }
        }
        return string.toString();
    }

    // Default settings, used when no base scheme is given
    SearchSettings()
    {
        strict = false;
        replyExtent = ReplyExtent.parse(replyExtentCode);
        metaQuery = null;
    }



    // Derived/Calculated values
    public final boolean hasLocation()
    {
        return x != Double.MAX_VALUE;
    }

    /**
     * Strict mode uses 0.9, 0.8 and 4 for match weight, threshold and maximum words; non-strict
     * mode uses 0.7, 0.5 and 2.
     */
    public final float getMatchWeight()
    {
        return (strict) ? 0.9f : 0.7f;
    }

    public final float getThreshold()
    {
        return (strict) ? 0.8f : 0.5f;
    }

    public final int getMaxWords()
    {
        return (strict) ? 4 : 2;
    }

    /**
     * A formatter named in the configuration takes precedence; otherwise the scheme chooses the
     * style for the partition.
     */
    public final AddressStringFormatter getFormatter(@NonNull GeocodePartition partition)
    {
        if (formatter != null)
            return formatter;
        return parent.findStyle(partition);
    }

    public final Set<String> getPartitionFilter()
    {
        return parent.partitionFilter;
    }

    /**
     * False only when no items were given and a location is set; true in every other case.
     */
    public final boolean hasCriteria()
    {
        return !(items.isEmpty() && hasLocation());
    }
}
