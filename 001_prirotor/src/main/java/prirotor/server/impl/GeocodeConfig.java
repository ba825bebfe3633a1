package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;

/**
 * Geocoder configuration: name and per-level address abbreviations.
 */
public final class GeocodeConfig
{

    @NonNull String name = "";

    final @NonNull AddressAbbreviations[] levels;

    /**
     * Root config object. Actually we do not have tree, but all data
     * are in levels.
     */
    public GeocodeConfig(@NonNull ConfigNode config) throws Exception
    {
        name = config.getValue("name", name);

        // Eight fixed levels; a level with no config nodes is left null.
        levels = new AddressAbbreviations[8];

        for (int i = 0; i < 8; ++i) {
            // Each level's abbreviations come from subnodes named by the level's type name.
            ConfigNode[] ac = config.getSubNodes(AddressAbbreviations.typeName(i));
            if (ac != null && ac.length > 0) {
                levels[i] = new AddressAbbreviations(ac, i);
            }
        }
    }
}
