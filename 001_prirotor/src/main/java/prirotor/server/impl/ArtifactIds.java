package prirotor.server.impl;

import java.util.Comparator;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

/**
 * Some static utility functions for working with artifact ID strings.
 */
public final class ArtifactIds
{
    /**
     * Pattern that matches an artifact coordinate of group:name:version.
     */
    private static final Pattern COORDINATE_PATTERN =
        Pattern.compile("^([\\w\\-]+):([\\w\\-]+):([\\w\\-]+(?:$|(?:\\.\\d+(?:$|(?:\\.\\d+$)))))");

    /**
     * Pattern that matches the leading part of an ID up to its version numbers.
     */
    private static final Pattern PREFIX_PATTERN =
        Pattern.compile("^(?:.*:)?[^\\.:]+(?:\\.|$)");

    /**
     * Pattern that matches the "version" portion of a full versioned
     * artifact name.
     */
    private static final Pattern VERSION_PATTERN =
        Pattern.compile("((?:^|(?:^.*:))[^\\.]+)\\.(\\d+)(?:$|\\.(\\d+$))");

    /**
     * Orders IDs by version with the highest major version first; null IDs sort last.
     */
    final static Comparator<String> VERSION_COMPARATOR = new Comparator<String>() {
        // Null IDs sort after every non-null ID, and two nulls compare as 1, not 0.
        @Override
        public final int compare(final @Nullable String id1, final @Nullable String id2) {
            if (id1 == null) { return 1; }
            else if (id2 == null) { return -1; }
            
            // Stripping through the first dot leaves only the numeric tail, so "g:n:name.3.1"
            // becomes ["3", "1"]. An ID with no dot is stripped whole and so sorts last.
            final String[] parts1 =
                ArtifactIds.PREFIX_PATTERN.matcher(id1).replaceFirst("").split("\\.");
            final String[] parts2 =
                ArtifactIds.PREFIX_PATTERN.matcher(id2).replaceFirst("").split("\\.");

            // First we compare the major versions
            if (parts1.length <= 0 || parts1[0].length() == 0)
                return 1;
            else if (parts2.length <= 0 || parts2[0].length() == 0)
                return -1;

            // The operands are reversed so the higher number sorts first. A non-numeric part
            // throws NumberFormatException.
            int result = Integer.valueOf(parts2[0]).compareTo(Integer.valueOf(parts1[0]));
            if (result != 0)
                return result;

            // Then order by the number of version parts
            final int lengthDiff = parts2.length - parts1.length;
            // More version parts sort first, so "x.2.1" precedes "x.2". With one part each and
            // equal majors the IDs are equal.
            if (lengthDiff != 0 || parts1.length == 1)
                return lengthDiff;

            // And now we compare the minor versions
            return Integer.valueOf(parts2[1]).compareTo(Integer.valueOf(parts1[1]));
        }
    };

    /**
     * Checks if the given ID is in the coordinate format of
     *   <group>:<name>:<version>
     */
    public static boolean isCoordinate(final @Nullable String id) {
        // A null ID is never a coordinate. The version must be a bare token or be followed by at
        // most two numeric dot parts.
        return !(id == null || !ArtifactIds.COORDINATE_PATTERN.matcher(id).matches());
    }

    /**
     * Does the given artifact ID string contain a version number?
     */
    public static boolean isVersioned(final @NonNull String id) {
        // This is true for a base with one or two numeric parts, such as "a.1" or "g:n:a.1.2". A
        // bare "a" is false.
        return ArtifactIds.VERSION_PATTERN.matcher(id).matches();
    }

    /**
     * This counts dot-separated pieces only, so any dots in the group or name count too.
     */
    public static boolean hasThreeParts(final @NonNull String id) {
        return id.split("\\.").length >= 3;
    }

    /**
     * If the given ID has a full version (a.b.c) this will return only the
     * base portion (a) without the version.
     */
    public static @NonNull String stripVersion(final @NonNull String id) {
        // Group 1 keeps everything before the first version dot. For example, "g:n:a.1.2" gives
        // "g:n:a". Unversioned IDs come back unchanged.
        return ArtifactIds.VERSION_PATTERN.matcher(id).replaceFirst("$1");
    }

    /**
     * Convert full versioned ID to a shorter version (a.b.c -> a.b)
     */
    public static @NonNull String shortenVersion(final @NonNull String id) {
        // For example, "a.1.2" gives "a.1", and "a.1" is returned as "a.1".
        return ArtifactIds.VERSION_PATTERN.matcher(id).replaceFirst("$1.$2");
    }

    /**
     * Builds a coordinate string from the parts.
     */
    public static @NonNull String buildId(
        final @NonNull String group, final @NonNull String name, final @NonNull String version
    ) {
        return group + ":" + name + ":" + version;
    }

    /**
     * Returns the group from a coordinate string of:
     *   <group>:<name>:<version>
     */
    public static @NonNull String getGroup(final @NonNull String id) {
        // A non-coordinate ID does not match, so the input is returned unchanged instead of a
        // group. The same holds for getName and getVersion.
        return ArtifactIds.COORDINATE_PATTERN.matcher(id).replaceFirst("$1");
    }

    /**
     * Returns the name from a coordinate string of:
     *   <group>:<name>:<version>
     */
    public static @NonNull String getName(final @NonNull String id) {
        return ArtifactIds.COORDINATE_PATTERN.matcher(id).replaceFirst("$2");
    }

    /**
     * Returns the version from a coordinate string of:
     *   <group>:<name>:<version>
     */
    public static @NonNull String getVersion(final @NonNull String id) {
        return ArtifactIds.COORDINATE_PATTERN.matcher(id).replaceFirst("$3");
    }

    /**
     * A convenience short-hand for accessing the artifact ID on config nodes.
     */
    public static @NonNull String getId(final @NonNull ConfigNode node)
        throws ConfigException
    {
        return node.getValue("id");
    }

    /**
     * Creates a new service node from the given ID.
     */
    public static @NonNull ConfigNode findServiceNode(final @NonNull String id) {
        // This builds a fresh node, so no existing configuration is searched.
        return ConfigBuilder.create("Service").set("id", id).node;
    }
}
